/*
 * Plain public holder for a tutorial page's text, title, image count and prefix.
 */
package com.garlelor.earincontrolandroid.models;

public class TutorialPage {
    public String text;
    public String title;
    public int numberOfImages;
    public String prefix;

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
