package q.rorbin.badgeview;

/**
 * Stand-in for the q.rorbin:badgeview library's Badge interface (the library is not served by
 * Maven): the members of it that the app calls, under the names its documentation gives.
 */
public interface Badge {
    Badge setBadgeText(String text);

    Badge setBadgeTextColor(int color);

    Badge setBadgeBackgroundColor(int color);

    void hide(boolean animate);
}
