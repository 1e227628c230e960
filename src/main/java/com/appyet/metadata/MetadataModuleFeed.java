package com.appyet.metadata;

/** A feed of a module as the metadata declares it. */
public class MetadataModuleFeed {
    /** The feed's id in the database; 0 lets the database choose one. */
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String ImageLink;
    public boolean IsAllowDelete = true;
}
