package com.mivorio.dev331365.app396518;

/** The tags read from an audio file; a field is null when the file has no such tag. */
public class MediaMetadata {
    public String artist;
    public String album;
    public String year;
    public String genre;
}
