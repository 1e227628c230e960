package com.appyet.metadata;

/** A module as the metadata declares it. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String Icon;
    public String JsonData;
    public boolean IsSubscribed = true;
}
