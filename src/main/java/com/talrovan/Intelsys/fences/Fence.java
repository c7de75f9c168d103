/*
 * Holds one fence's parsed values, set once through the nested Builder and then read through
 * getters; only the path list can be replaced afterwards. The constructor takes the builder's
 * lists as they are, so the fence and its builder share the same car-name and path list objects.
 */
package com.talrovan.Intelsys.fences;

import com.talrovan.Intelsys.Identifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fence implements Identifiable {
	private int id;
	private long area;
	private int carCount;
	private String name;
	private String description;
	private List<String> carNames;
	private ArrayList<FencePath> paths;


	public Fence(Builder builder){
		this.id = builder.id;
		this.area = builder.area;
		this.carCount = builder.carCount;
		this.name = builder.name;
		this.description = builder.description;
		this.carNames = builder.carNames;
		this.paths = builder.paths;
	}

	@Override
	public Integer getId(){
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Long getArea() {
		return area;
	}

	public Integer getCarCount() {
		return carCount;
	}

	public List<String> getCarNames() {
		return carNames;
	}

	public ArrayList<FencePath> getPaths(){
		return paths;
	}

	public void setPaths(ArrayList<FencePath> paths){
		this.paths = paths;
	}

	static class Builder{
		private int id;
		private long area;
		private int carCount;
		private String name;
		private String description;
		private List<String> carNames = new ArrayList<>();
		private ArrayList<FencePath> paths = new ArrayList<>();

		public Builder id(int id){
			this.id = id;
			return this;
		}
		public Builder area(long area){
			this.area = area;
			return this;
		}
		public Builder carCount(int carCount){
			this.carCount = carCount;
			return this;
		}
		public Builder name(String name){
			this.name = name;
			return this;
		}
		public Builder description(String description){
			this.description = description;
			return this;
		}
		/**
		 * Splits on a comma followed by exactly one space, so "A, B" gives two names while "A,B"
		 * stays one; null adds nothing and leaves the list empty, and repeated calls append to the
		 * list rather than replace it.
		 */
		public Builder carNames(String carNames){
			if(carNames != null) {
				String[] carNamesArray = carNames.split(", ");
				this.carNames.addAll(Arrays.asList(carNamesArray));
			}
			return this;
		}
	}
}
