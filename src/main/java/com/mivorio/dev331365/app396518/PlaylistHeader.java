/*
 * Holds the header fields a playlist shares with its expander, with defaults ready for use: empty
 * strings, SEQUENTIAL shuffle, repeat OFF and currentIndex -1, while the four arrays start null.
 * copyHeader moves every one of these fields from another header in a single call, so a new list
 * can take over an expansion's header without setting each field.
 */
package com.mivorio.dev331365.app396518;

/**
 * What a playlist and the expander that builds it have in common: the id (the class name of the
 * screen that owns the list), the name and asset folder, the modes and the feed-level texts that
 * an expansion carries over.
 */
class PlaylistHeader {
    public String id = "";
    public String name = "";
    public String folder = "";
    public Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Starts at -1, below every array index, until a position is assigned.
     */
    public int currentIndex = -1;

    public String author = "";
    public String imageUrl = "";
    public String description = "";
    public String link = "";
    public String copyright = "";
    public String subtitle = "";
    public String itemTitle = "";
    public String defaultAlbum = "";
    public String defaultTrackType = "";
    public String directory = "";
    public String prefix = "";
    public String extension = "";
    public String sourceTag = "";
    public String settings = "";
    public String options = "";
    public String flags = "";
    public String metadata = "";
    /**
     * These arrays stay null until assigned, and copyHeader hands over the same array objects, so
     * writing an element through either header changes what both see.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Copies identity and position too (id, currentIndex), so the target takes over the source's
     * place. Only the arrays end up shared; strings and enums are immutable.
     */
    void copyHeader(PlaylistHeader from) {
        id = from.id;
        name = from.name;
        folder = from.folder;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        currentIndex = from.currentIndex;
        author = from.author;
        imageUrl = from.imageUrl;
        description = from.description;
        link = from.link;
        copyright = from.copyright;
        subtitle = from.subtitle;
        itemTitle = from.itemTitle;
        defaultAlbum = from.defaultAlbum;
        defaultTrackType = from.defaultTrackType;
        directory = from.directory;
        prefix = from.prefix;
        extension = from.extension;
        sourceTag = from.sourceTag;
        settings = from.settings;
        options = from.options;
        flags = from.flags;
        metadata = from.metadata;
        files = from.files;
        titles = from.titles;
        descriptions = from.descriptions;
        trackTypes = from.trackTypes;
    }
}
