/*
 * Mutable holder for one feed item: private fields with pass-through getters and setters, plus
 * four public view-state fields. compare and applyChange work over the same six fields: read,
 * star, deleted, enclosure position, article status and title. compare reports whether another
 * copy matches in all of them, and applyChange copies exactly those six from a stored copy. So
 * after applyChange(x), compare(x, anyContext) returns true.
 */
package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/**
 * An item of a feed, stored in the FeedItem table. DownloadState, PercentDownloaded, isPlaying
 * and playState are the list's view state and are not stored.
 */
public class FeedItem {
    public enum ArticleStatusEnum { None, DownloadPending, DownloadCompleted }

    /**
     * flag is outside compare and applyChange, so two copies that differ only in flag still
     * compare equal.
     */
    public enum FlagEnum { None, New, Updated }

    private Long feedItemId;
    /**
     * Holds the owning Feed object itself, not its id; setFeed does not add this item to that
     * Feed's feedItems list.
     */
    private Feed feed;
    private String guid;
    private String title;
    private String link;
    private String snippet;
    private String description;
    private Date pubDate;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private String thumbnail;
    private String thumbnail1;
    private String thumbnail2;
    private String thumbnailMD5;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    private Integer enclosureDuration;
    /**
     * These are boxed, so an absent value stays null; compare matches enclosureCurrentPosition
     * with Objects.equals, so two nulls count as equal.
     */
    private Integer enclosureCurrentPosition;
    /**
     * Both start at None, not null; the setters still accept null, which compare then matches with
     * == like any other value.
     */
    private ArticleStatusEnum articleStatus = ArticleStatusEnum.None;
    private FlagEnum flag = FlagEnum.None;

    /** -2: not looked up yet, -1: no download, otherwise the Download state. */
    public int DownloadState = -2;
    /**
     * These four public fields are neither compared nor copied by applyChange, so they keep their
     * values across a refresh from a stored copy.
     */
    public float PercentDownloaded;
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public String getThumbnail() { return thumbnail; }
    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }
    public String getThumbnail1() { return thumbnail1; }
    public void setThumbnail1(String thumbnail1) { this.thumbnail1 = thumbnail1; }
    public String getThumbnail2() { return thumbnail2; }
    public void setThumbnail2(String thumbnail2) { this.thumbnail2 = thumbnail2; }
    public String getThumbnailMD5() { return thumbnailMD5; }
    public void setThumbnailMD5(String thumbnailMD5) { this.thumbnailMD5 = thumbnailMD5; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public ArticleStatusEnum getArticleStatus() { return articleStatus; }
    public void setArticleStatus(ArticleStatusEnum articleStatus) { this.articleStatus = articleStatus; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** The media to play or download: the enclosure. */
    public String getMediaUrl() { return enclosureLink; }

    /** True when the stored state shown in a row (read, star, deleted, position, status) is the same. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        // Returns false for a null other. isRead, isStar, isDeleted and articleStatus are matched
        // with ==, and position and title with Objects.equals. Example: two copies that differ
        // only in pubDate, description or flag return true.
        return other != null && isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition)
                && articleStatus == other.articleStatus && Objects.equals(title, other.title);
    }

    /** Takes the stored state of the given copy of this item. */
    public void applyChange(FeedItem stored) {
        // No null check: a null stored throws NullPointerException on this first read, before any
        // field is changed.
        isRead = stored.isRead;
        isStar = stored.isStar;
        isDeleted = stored.isDeleted;
        enclosureCurrentPosition = stored.enclosureCurrentPosition;
        articleStatus = stored.articleStatus;
        // Every other field keeps this item's value, including flag, description, the thumbnails
        // and the four view-state fields.
        title = stored.title;
    }
}
