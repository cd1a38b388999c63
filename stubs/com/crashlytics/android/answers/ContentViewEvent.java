// Stand-in for Answers' ContentViewEvent (com.crashlytics.android.answers): Fabric's libraries are
// not served any more and their backend is gone. Holds the content name, type, id and custom
// attributes given to it, for Answers.logContentView to log.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public ContentViewEvent() {
    }

    public ContentViewEvent putContentName(String contentName) {
        attributes.put("contentName", contentName);
        return this;
    }

    public ContentViewEvent putContentType(String contentType) {
        attributes.put("contentType", contentType);
        return this;
    }

    public ContentViewEvent putContentId(String contentId) {
        attributes.put("contentId", contentId);
        return this;
    }

    public ContentViewEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "ContentViewEvent" + attributes;
    }
}
