package com.appyet.data;

/**
 * A module of the app: a feed, a feed group, a stored query, media, downloads, files, local
 * media, a forum or the explore screen. Stored in the Module table.
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String layout;
    private String jsonData;
    private String icon;
    private boolean isSubscribed;
    private int sortOrder;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public boolean getIsSubscribed() { return isSubscribed; }
    public void setIsSubscribed(boolean isSubscribed) { this.isSubscribed = isSubscribed; }
    public int getSortOrder() { return sortOrder; }
    public void setSortOrder(int sortOrder) { this.sortOrder = sortOrder; }
}
