// Stand-in for Google Play services' Person (not served here): the profile of the local account.
package com.google.android.gms.plus.model.people;

public class Person {
    private final String id;
    private final String displayName;
    private final Image image;

    /**
     * Play services' Person is an interface; this stub is a constructible class.
     */
    public Person(String id, String displayName, String imageUrl) {
        this.id = id;
        this.displayName = displayName;
        this.image = new Image(imageUrl);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
