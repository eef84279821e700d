/*
 * Walks a layout document with a namespace-aware pull parser and builds the view tree as it goes.
 * Each start tag makes a view through create, sets its id from the R class and adds it to the
 * current parent. A stack of parents tells where to go back to at each end tag. Only android:id is
 * read from the attributes.
 */
package com.cydara.android.view;

import android.content.Context;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;

import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Builds views from a layout file on the classpath: each element is a view class (a simple name
 * is taken from android.widget or android.view), made with its (Context) constructor, or else
 * (Context, AttributeSet); an android:id="@+id/name" gets the value of the R class's id.name.
 */
public class LayoutInflator {
    /**
     * Passed to every view constructor in create.
     */
    private final Context context;

    public LayoutInflator(Context context, Class<?> anchor) {
        this.context = context;
    }

    /**
     * Returns the view of the first element, or null when the document has none. Any failure in
     * parsing, class lookup or id lookup comes out as IllegalStateException.
     */
    public View inflate(InputStream xml, ViewGroup root, Class<?> rClass, boolean attachToRoot) {
        View top = null;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(xml, "UTF-8");
            // The current parent starts as root, which may be null. It is null inside a view that
            // is not a ViewGroup.
            ViewGroup parent = root;
            java.util.LinkedList<ViewGroup> parents = new java.util.LinkedList<>();
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    View view = create(parser.getName());
                    String id = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "id");
                    if (id != null) {
                        // For "@+id/title", the text after the slash names a static int field of
                        // the nested class rClass$id, loaded through rClass's own class loader.
                        view.setId(rClass.getClassLoader().loadClass(rClass.getName() + "$id")
                                .getField(id.substring(id.indexOf('/') + 1)).getInt(null));
                    }
                    // The first element becomes the result. It goes into root only when root
                    // exists and attachToRoot is true, and it gets no layout params.
                    if (top == null) {
                        top = view;
                        if (root != null && attachToRoot) {
                            root.addView(view);
                        }
                    } else {
                        parent.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    // Each start tag pushes one entry and each end tag pops one, so after an
                    // element closes, parent is again the one it was added to.
                    parents.push(parent);
                    parent = view instanceof ViewGroup ? (ViewGroup) view : null;
                } else if (event == XmlPullParser.END_TAG) {
                    parent = parents.pop();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot inflate the layout", e);
        }
        return top;
    }

    private View create(String tag) throws Exception {
        Class<?> cls;
        // A dotted tag is a full class name. A simple one is tried in android.widget and then
        // android.view, so "View" ends up as android.view.View.
        if (tag.contains(".")) {
            cls = Class.forName(tag);
        } else {
            try {
                cls = Class.forName("android.widget." + tag);
            } catch (ClassNotFoundException e) {
                cls = Class.forName("android.view." + tag);
            }
        }
        try {
            // The (Context) constructor is tried first; without it, the (Context, AttributeSet)
            // one gets null attributes.
            return (View) cls.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            return (View) cls.getConstructor(Context.class, android.util.AttributeSet.class).newInstance(context, null);
        }
    }
}
