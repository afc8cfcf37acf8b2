/*
 * Holds one screen's settings as plain mutable fields with no checks. BaseFragment changes them
 * through configureFragment and hands the same instance to its host each time it applies them. A
 * setter called directly shows only after the settings are applied again.
 */
package com.belrelia.sdk.ui.base.template;

/**
 * A screen's settings, set in {@link BaseFragment#configureFragment} and applied by its host: the layout,
 * the toolbar (title, home icon, menu, elevation, translucency), the bottom bar and the window.
 * A value of 0 means none, or the host's default elevation.
 */
public class FragmentConfig {
    /**
     * When this is 0, onCreateView inflates nothing and the screen has no view. onViewCreated then
     * never runs, so the settings are never applied.
     */
    private int layout;
    private int title;
    private int homeIcon;
    /**
     * A nonzero value turns the options menu on and is inflated into it; 0 turns the menu off the
     * next time the settings are applied.
     */
    private int menu;
    private int toolbarElevation;
    /**
     * Both bars start shown; the other flags start false.
     */
    private boolean toolbarVisible = true;
    private boolean botBarVisible = true;
    private boolean translucentStatusBar;
    private boolean translucentToolbar;
    private boolean secure;

    public int getLayout() { return layout; }
    public void setLayout(int layout) { this.layout = layout; }
    public int getTitle() { return title; }
    public void setTitle(int title) { this.title = title; }
    public int getHomeIcon() { return homeIcon; }
    public void setHomeIcon(int homeIcon) { this.homeIcon = homeIcon; }
    public int getMenu() { return menu; }
    public void setMenu(int menu) { this.menu = menu; }
    public int getToolbarElevation() { return toolbarElevation; }
    public void setToolbarElevation(int toolbarElevation) { this.toolbarElevation = toolbarElevation; }

    /**
     * Each boolean has a get form and an is form that read the same field, so callers can use
     * either accessor name.
     */
    public boolean getToolbarVisible() { return toolbarVisible; }
    public boolean isToolbarVisible() { return toolbarVisible; }
    public void setToolbarVisible(boolean toolbarVisible) { this.toolbarVisible = toolbarVisible; }
    public boolean getBotBarVisible() { return botBarVisible; }
    public boolean isBotBarVisible() { return botBarVisible; }
    public void setBotBarVisible(boolean botBarVisible) { this.botBarVisible = botBarVisible; }
    public boolean getTranslucentStatusBar() { return translucentStatusBar; }
    public boolean isTranslucentStatusBar() { return translucentStatusBar; }
    public void setTranslucentStatusBar(boolean translucentStatusBar) { this.translucentStatusBar = translucentStatusBar; }
    public boolean getTranslucentToolbar() { return translucentToolbar; }
    public boolean isTranslucentToolbar() { return translucentToolbar; }
    public void setTranslucentToolbar(boolean translucentToolbar) { this.translucentToolbar = translucentToolbar; }
    public boolean getSecure() { return secure; }
    public boolean isSecure() { return secure; }
    public void setSecure(boolean secure) { this.secure = secure; }
}
