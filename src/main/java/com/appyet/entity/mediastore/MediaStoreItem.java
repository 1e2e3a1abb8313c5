/*
 * Holds one row of the local media lists, whether a header, a folder or a media file, in a single
 * type whose itemType tells them apart.
 */
package com.appyet.entity.mediastore;

/**
 * One row of the local media lists: a header (itemType 0) with its title, or a folder or a media
 * file (any other itemType) read from Android's MediaStore.
 */
public class MediaStoreItem {
    public int itemType;
    public String title;
    /** How many media files a folder holds. */
    public int count;
    /** The file itself, or for a folder its first file (the cover). */
    public String filePath;
    public String thumbnailUrl;
    /** "Local.Video" or "Local.Image". */
    public String mediaType;
    /** A video's length in milliseconds. */
    public long duration;
    /** The MediaStore bucket (folder) the row belongs to. */
    public String bucketId;
}
