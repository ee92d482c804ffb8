package com.jalbetix.shoebox.data;

/**
 * A family tree as the API sends it (TreeId, Name, TreeRights). Trees with the same id are equal,
 * and a tree shows as its name.
 */
public class Tree {
    private String treeId;
    private String name;
    private String treeRights;

    public String getTreeId() {
        return treeId;
    }

    public void setTreeId(String treeId) {
        this.treeId = treeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTreeRights() {
        return treeRights;
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Tree && treeId != null && treeId.equals(((Tree) o).treeId);
    }

    @Override
    public int hashCode() {
        return treeId == null ? 0 : treeId.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
