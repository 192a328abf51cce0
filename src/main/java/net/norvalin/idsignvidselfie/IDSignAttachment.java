package net.norvalin.idsignvidselfie;

import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * Public view of an IVSResourceGroup. The simple getters read resourceGroup without a null check,
 * so they require it to be set.
 */
public class IDSignAttachment {
    String key;
    String name;
    boolean status;
    boolean required;
    String userID;

    IDSignVidUploader.IVSResourceGroup resourceGroup;

    private int typeIndex;
    private String[] typesDescription;
    String[] partsDescription;

    public String getKey() {
        return resourceGroup.id;
    }

    public String getName() {
        return resourceGroup.name;
    }

    public boolean isStatus() {
        return resourceGroup.isLoaded;
    }

    public boolean isRequired() {
        return !resourceGroup.isOptional;
    }

    public String getUserID() {
        return resourceGroup.userId;
    }

    /**
     * @return an array of all the available type names for this resource group. Values of this array can be passed to `setSelectedType`
     */
    public String[] getTypesDescription() {
        // Returns a copy, so callers cannot change the group's allowed types through it.
        return resourceGroup != null && resourceGroup.allowedTypes != null?
                Arrays.copyOf(resourceGroup.allowedTypes, resourceGroup.allowedTypes.length) :
                null;
    }

    /**
     * @return an array of all the parts description available for this resource group. The id of a part is the index in this array.
     * @implNote index in this array are those consumed by `imageAcquired` of `IDSignVidUploaderDelegate`
     */
    public String[] getPartsDescription() {
        String[] ret;
        // Position i of the result is the part id that imageAcquired reports.
        if (resourceGroup != null && resourceGroup.resources != null) {
            ret = new String[resourceGroup.resources.length];
            for (int i = 0; i < resourceGroup.resources.length; i++)
                ret[i] = resourceGroup.resources[i].description;
        }
        else ret = null;
        return ret;
    }

    /**
     * @return the name of selected type, or `null` if unknown
     */
    public String getSelectedType() {
        return resourceGroup != null?
                resourceGroup.currentTypeName() :
                null;
    }

    /**
     * Set the resource group type
     * @param type the type name to set
     * @return true if the setting was successful
     */
    public boolean setSelectedType(@Nullable String type) {
        boolean ret = true;
        // A null type clears the selection and returns true. Here resourceGroup is dereferenced
        // without the null check used in the other branch.
        if (type == null)
            resourceGroup.setType(null);
        else if (resourceGroup != null &&
                    resourceGroup.allowedTypes != null &&
                    Arrays.asList(resourceGroup.allowedTypes).contains(type))
            resourceGroup.setType(type);
        else
            ret = false;

        return ret;
    }
}
