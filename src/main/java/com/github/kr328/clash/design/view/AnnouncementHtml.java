package com.github.kr328.clash.design.view;

import kotlin.text.Regex;

public abstract class AnnouncementHtml {
    /**
     * Matches opening or closing HTML tags, attributes included, such as <b> or </p>.
     */
    public static final Regex announcementHtmlTag = new Regex("</?[a-zA-Z][^>]*>");
}
