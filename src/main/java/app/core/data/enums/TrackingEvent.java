/*
 * An enum with the one value FeedArticleView.
 */
package app.core.data.enums;

public enum TrackingEvent {
    FeedArticleView
}
