/*
 * Declares an empty widget class with no fields or methods.
 */
package com.evnoza.browser.widgets;

public class HistoryActionView {
}
