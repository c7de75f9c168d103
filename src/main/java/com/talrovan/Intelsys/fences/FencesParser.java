/*
 * Reads fences from an XML string with a pull parser. The constructor places the parser on the
 * root fences element, failing if the first element has another name. readAll then walks the
 * root's children, turning each fence element into a Fence and skipping any other element along
 * with its whole subtree. A fence whose numeric attributes fail to parse is logged and dropped,
 * and reading carries on with the next element.
 */
package com.talrovan.Intelsys.fences;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FencesParser {
    private static final String TAG = FencesParser.class.getCanonicalName();

    XmlPullParser parser;

    public FencesParser(String fencesData) throws XmlPullParserException, IOException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        parser = parserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        StringReader in = new StringReader(fencesData);
        parser.setInput(in);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "fences");
    }

	public ArrayList<Fence> readAll() throws XmlPullParserException, IOException {

        ArrayList<Fence> fences = new ArrayList<Fence>();

        // Loops until the root's end tag: each child is consumed whole by readFence or skip, so
        // the next end tag met at this level belongs to the root.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
			// Starts by looking for the fence tag
			if (name.equals("fence")) {
				try {
					Fence fence = new Fence(readFence());
					fences.add(fence);
				} catch (NumberFormatException e) {
					Log.e(TAG, "could not parse fence", e);
					// The exception is thrown while attributes are read, before any call to next,
					// so the parser still sits on the fence's start tag and skip can consume the
					// whole element.
					skip();
				}
			} else {
				skip();
			}
        }
        return fences;
    }


	public Fence.Builder readFence() throws XmlPullParserException, NumberFormatException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "fence");
		Fence.Builder builder = new Fence.Builder();

		// A missing attribute yields null, which parseInt and parseLong reject with
		// NumberFormatException, the case readAll catches; name, description and car_names may be
		// absent.
		builder.id(Integer.parseInt(parser.getAttributeValue(null, "id")));
		builder.area(Long.parseLong(parser.getAttributeValue(null, "area")));
		builder.carCount(Integer.parseInt(parser.getAttributeValue(null, "cars_inside")));
		builder.name(parser.getAttributeValue(null, "name"));
		builder.description(parser.getAttributeValue(null, "description"));
		builder.carNames(parser.getAttributeValue(null, "car_names"));

		// Child elements are not read; each is skipped whole, so this loop stops at the fence's
		// own end tag.
		while (parser.next() != XmlPullParser.END_TAG) {
			int eventType = parser.getEventType();
			switch (eventType) {
				case XmlPullParser.START_TAG:
					skip();
					break;
				default:
					//do nothing here
					break;
			}
		}
		return builder;
	}

    private void skip() throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        // Counts nesting from the current start tag; for <a><b/></a> the depth goes 1, 2, 1, 0,
        // ending on a's end tag.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }

}
