/*
 * Holds a three-level region tree through plain getters and setters: a province with its id, name
 * and list of cities, each city with its own list of areas, and areas as leaves with only an id
 * and name.
 */
package com.example.chunjiafu.mime.mime.address.component;

import java.util.List;

/**
 * Region tree node: province -> cities -> areas, each with a String id and a name.
 */
public class CityInfoBean {
    private String id;
    private String name;
    /**
     * Null until set; nothing here creates an empty list, so code walking the tree must check each
     * level for null.
     */
    private List<CityBean> child;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<CityBean> getChild() { return child; }
    public void setChild(List<CityBean> child) { this.child = child; }

    public static class CityBean {
        private String id;
        private String name;
        private List<AreaBean> child;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public List<AreaBean> getChild() { return child; }
        public void setChild(List<AreaBean> child) { this.child = child; }
    }

    /**
     * Leaf level of the tree, so it has no child list.
     */
    public static class AreaBean {
        private String id;
        private String name;

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }
}
