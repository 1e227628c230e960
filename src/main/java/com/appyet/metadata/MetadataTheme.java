package com.appyet.metadata;

/** The theme's colours from the metadata, as "#RRGGBB" strings. */
public class MetadataTheme {
    public boolean IsDark = false;
    public String ActionBarBgColor = "#1B5E20";
    public String PrimaryColor = "#2E7D32";
    public String SecondaryColor = "#C62828";
    public String AccentColor = "#EF6C00";
    public String BadgeBgColor = "#C62828";
    public String BadgeTextColor = "#FFFFFF";
    public String ProgressColor = "#2E7D32";
}
