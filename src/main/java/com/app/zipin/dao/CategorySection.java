package com.app.zipin.dao;

import java.util.ArrayList;

/**
 * A home-screen category ("category_name", "id", "image", "listing_image") with its groups. The id
 * is read as getIconUrl and is a 1-based position in the home list; the listing image is read as
 * getDescription.
 */
public class CategorySection {
    String name;
    String id;
    String image;
    String listingImage;
    ArrayList<CategoryGroup> groups;

    public CategorySection(String name, String id, String image, String listingImage, ArrayList<CategoryGroup> groups) {
        // The groups list is kept as passed, not copied.
        this.name = name;
        this.id = id;
        this.image = image;
        this.listingImage = listingImage;
        this.groups = groups;
    }

    public String getDisplayName() {
        return name;
    }

    public String getIconUrl() {
        return id;
    }

    public String getBannerUrl() {
        return image;
    }

    public String getDescription() {
        return listingImage;
    }

    public ArrayList<CategoryGroup> getGroups() {
        return groups;
    }

    /**
     * A sub-category ("category_child_name", "id", "count", "image") with its options; getLabel
     * returns the id, which is the key of the home screen's subCategoriesById.
     */
    public static class CategoryGroup {
        String name;
        String id;
        /**
         * count is stored as given. Nothing here checks it against the options list.
         */
        int count;
        String image;
        ArrayList<CategoryOption> options;

        public CategoryGroup(String name, String id, int count, String image, ArrayList<CategoryOption> options) {
            this.name = name;
            this.id = id;
            this.count = count;
            this.image = image;
            this.options = options;
        }

        public String getName() {
            return name;
        }

        public String getLabel() {
            return id;
        }

        public int getCount() {
            return count;
        }

        public String getImageUrl() {
            return image;
        }

        public ArrayList<CategoryOption> getOptions() {
            return options;
        }

        /**
         * One tab of a listing (a category filter): getDisplayName, getName and getLabel all
         * return the name; getValue and getId return the id.
         */
        public static class CategoryOption {
            String name;
            String id;
            int count;

            public CategoryOption(String name, String id, int count) {
                this.name = name;
                this.id = id;
                this.count = count;
            }

            public CategoryOption(String name, String id) {
                // Options built without a count get 0.
                this(name, id, 0);
            }

            public String getDisplayName() {
                return name;
            }

            public String getName() {
                return name;
            }

            public String getLabel() {
                return name;
            }

            public void setName(String name) {
                // Changes the value returned by getDisplayName, getName and getLabel alike.
                this.name = name;
            }

            public String getValue() {
                return id;
            }

            public String getId() {
                return id;
            }

            /**
             * A new option with the same values, so a cached list is not changed by later edits
             * to the live one.
             */
            public CategoryOption copy() {
                // Strings can't change, so sharing them keeps the copy independent. Having no
                // equals, though, a copy is not found by contains in a list holding the original.
                return new CategoryOption(name, id, count);
            }
        }
    }
}
