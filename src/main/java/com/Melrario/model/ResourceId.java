/*
 * Value key pairing a package name with a resource name; equals and hashCode accept nulls, so it
 * can key hash collections.
 */
package com.Melrario.model;

import com.Melrario.dao.Resource;

public class ResourceId {

    /**
     * Uses the resource's parent packet name and plain path as the two parts.
     */
    public static ResourceId create(Resource point) {
        return new ResourceId(point.getParentPacketName(), point.getPlainPath());
    }

    private String packageName;
    private String resourceName;

    public ResourceId() {
    }

    public ResourceId(String packageName, String resourceName) {
        this.packageName = packageName;
        this.resourceName = resourceName;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * Changing either field while an instance is a key in a hash collection breaks lookups,
     * because the hash depends on both.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String internalIndex) {
        this.resourceName = internalIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class must match, so a subclass instance never equals a ResourceId.
        if (o == null || getClass() != o.getClass()) return false;

        ResourceId that = (ResourceId) o;

        if (packageName != null ? !packageName.equals(that.packageName) : that.packageName != null) return false;
        if (resourceName != null ? !resourceName.equals(that.resourceName) : that.resourceName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Null fields count as 0, so an instance with both fields null hashes to 0.
        int result = packageName != null ? packageName.hashCode() : 0;
        result = 31 * result + (resourceName != null ? resourceName.hashCode() : 0);
        return result;
    }
}
