/*
 * Plain data holder for one menu row: a title, subtitle, type, sort order, enabled flag and an
 * optional callback that is null by default.
 */
package com.velbevo.motopark.model;

public class MenuEntry {
    public String title = "";
    public MenuType menuType = MenuType.NORMAL_CONTENT;
    public int order = 0;
    public String subtitle = "";
    public boolean enabled = false;
    public ActionCallback callback = null;

    public enum MenuType {
        SECTION,
        NORMAL_CONTENT,
        USERLOGIN
    }

    public interface ActionCallback {
        void run();
    }
}
