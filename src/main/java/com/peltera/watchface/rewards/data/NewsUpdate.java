/*
 * Holds one news entry: a numeric id, a title, a body, a link with its description and picture, a
 * notify flag and an optional animated GIF.
 */
package com.peltera.watchface.rewards.data;

/**
 * Model class for individual News/Update entries.
 */
public class NewsUpdate {

    // Variables
    private int id;
    private String title;
    private String body;
    private String link;
    private String linkDescription;
    private String linkPicture;
    private boolean notify;
    private String animatedGif;

    public NewsUpdate() {

    }

    /**
     * This seven-argument form leaves animatedGif null; use the eight-argument form or
     * setAnimatedGif to supply one.
     */
    public NewsUpdate(int id, String title, String body, String link, String linkDescription, String linkPicture, boolean notify) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.link = link;
        this.linkDescription = linkDescription;
        this.linkPicture = linkPicture;
        this.notify = notify;
    }

    public NewsUpdate(int id, String title, String body, String link, String linkDescription, String linkPicture, boolean notify, String animatedGif) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.link = link;
        this.linkDescription = linkDescription;
        this.linkPicture = linkPicture;
        this.notify = notify;
        this.animatedGif = animatedGif;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public String getLinkPicture() {
        return linkPicture;
    }

    public void setLinkPicture(String linkPicture) {
        this.linkPicture = linkPicture;
    }

    public boolean isNotify() {
        return notify;
    }

    public void setNotify(boolean notify) {
        this.notify = notify;
    }

    public String getAnimatedGif() {
        return animatedGif;
    }

    public void setAnimatedGif(String animatedGif) {
        this.animatedGif = animatedGif;
    }

    /**
     * Quotes each text field except animatedGif and writes null fields as the word null, e.g. an
     * entry built without a GIF ends with animatedGif=null}.
     */
    @Override
    public String toString() {
        return "NewsUpdate{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", body='" + body + '\'' +
                ", link='" + link + '\'' +
                ", linkDescription='" + linkDescription + '\'' +
                ", linkPicture='" + linkPicture + '\'' +
                ", notify=" + notify +
                ", animatedGif=" + animatedGif +
                '}';
    }
}
