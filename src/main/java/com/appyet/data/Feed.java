/*
 * Plain mutable holder: each field has a getter and setter that store and return it unchanged,
 * except getModuleId, which turns a null module id into 0. Nothing is validated or copied, so the
 * list handed to setFeedItems is the same list getFeedItems returns.
 */
package com.appyet.data;

import java.util.List;

/**
 * A feed of a module: where it is fetched from, how its items are shown, and the validators of
 * its last fetch. Stored in the Feed table; feedItems holds the items of a parse.
 */
public class Feed {
    /**
     * feedType has no default and stays null until setFeedType is called.
     */
    public enum FeedTypeEnum { RSS, ATOM, RDF }

    /**
     * Null until setFeedId is called; no default is given.
     */
    private Long feedId;
    private Long moduleId;
    private String guid;
    private String title;
    private String link;
    private String imageLink;
    private String favIcon;
    private FeedTypeEnum feedType;
    /**
     * Both display flags start true, so a new Feed shows date and publisher until told otherwise,
     * while isModuleImageDefault starts false.
     */
    private boolean isShowPubDate = true;
    private boolean isShowPublisher = true;
    private boolean isModuleImageDefault;
    /**
     * eTag and lastModified are kept as raw strings; this class never parses or compares them.
     */
    private String eTag;
    private String lastModified;
    private List<FeedItem> feedItems;

    public Long getFeedId() { return feedId; }
    public void setFeedId(Long feedId) { this.feedId = feedId; }
    /** 0 for a feed that belongs to no module, as a preview's feed. */
    public Long getModuleId() { return moduleId == null ? 0L : moduleId; }
    /**
     * Null may be stored, but the getter then reports 0, so callers cannot tell a null module id
     * from an explicit 0.
     */
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getFavIcon() { return favIcon; }
    public void setFavIcon(String favIcon) { this.favIcon = favIcon; }
    public FeedTypeEnum getFeedType() { return feedType; }
    public void setFeedType(FeedTypeEnum feedType) { this.feedType = feedType; }
    public boolean getIsShowPubDate() { return isShowPubDate; }
    public void setIsShowPubDate(boolean isShowPubDate) { this.isShowPubDate = isShowPubDate; }
    public boolean getIsShowPublisher() { return isShowPublisher; }
    public void setIsShowPublisher(boolean isShowPublisher) { this.isShowPublisher = isShowPublisher; }
    public boolean getIsModuleImageDefault() { return isModuleImageDefault; }
    public void setIsModuleImageDefault(boolean isModuleImageDefault) { this.isModuleImageDefault = isModuleImageDefault; }
    public String getETag() { return eTag; }
    public void setETag(String eTag) { this.eTag = eTag; }
    public String getLastModified() { return lastModified; }
    public void setLastModified(String lastModified) { this.lastModified = lastModified; }
    public List<FeedItem> getFeedItems() { return feedItems; }
    public void setFeedItems(List<FeedItem> feedItems) { this.feedItems = feedItems; }
}
