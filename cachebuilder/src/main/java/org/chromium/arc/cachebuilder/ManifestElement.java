package org.chromium.arc.cachebuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Node of a parsed manifest tree. Android-namespace attributes are stored under
 * "<namespace>:<name>" keys. A resource table may be set on any node and is found by walking up
 * toward the root.
 */
public class ManifestElement {

    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    private final ManifestElement mParent;
    private final String mName;
    private final Map<String, Object> mAttributes;
    private final ArrayList<ManifestElement> mChildren;
    private Map<String, Object> mResources = null;
    private final int mLineNumber;

    /**
     * @param parent      Parent Element. It is not modifiable parameter.
     *                    Parent element must exist if the new Element is not the root.
     * @param name        Name of Element. It is not modifiable parameter.
     * @param lineNumber  Line number of element for diagnostic.
     */
    public ManifestElement(@Nullable ManifestElement parent, @Nonnull String name, int lineNumber) {
        mParent = parent;
        mName = name;
        mLineNumber = lineNumber;
        mAttributes = new HashMap<String, Object>();
        mChildren = new ArrayList<ManifestElement>();

        // Register this new Element in the Parent Element.
        if (mParent != null) {
            mParent.mChildren.add(this);
        }
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    public int getLineNumber() {
        return mLineNumber;
    }

    /**
     * Returns null for the root; getResources relies on that to end its walk.
     */
    @Nonnull
    public ManifestElement getParent() {
        return mParent;
    }

    @Nonnull
    public List<ManifestElement> getChildren() {
        return mChildren;
    }

    /**
     * Null means resource references are resolved with the nearest ancestor's table.
     */
    public void setResources(@Nullable Map<String, Object> resources) {
        mResources = resources;
    }

    /**
     * This method returns only unique child. It means that if the child is not found then
     * null will be returned and if at least two child match then an Exception will be thrown.
     */
    @Nullable
    public ManifestElement getChildByName(@Nonnull String name)
            throws InvalidStructureException {
        List<ManifestElement> children = getChildrenByName(name);
        if (children.isEmpty()) {
            // It is allowed to not have a child by requested name.
            return null;
        }

        if (children.size() != 1) {
            throw new InvalidStructureException("More than one child element " + name + " was found.");
        }

        return children.get(0);
    }

    /**
     * @param name Requested name.
     * @return The list of child that satisfies by name criteria.
     */
    @Nonnull
    public List<ManifestElement> getChildrenByName(@Nonnull String name) {
        List<ManifestElement> list = new ArrayList<>();
        for (ManifestElement child : mChildren) {
            if (child.mName.equals(name)) {
                list.add(child);
            }
        }

        return list;
    }

    /**
     * Adds an attribute. Each attribute name may be added only once.
     * @throws InvalidStructureException if the attribute already exists.
     */
    public void addAttribute(@Nonnull String name, @Nonnull Object value)
            throws InvalidStructureException {

        // The first value stays; a second add of the same name throws instead of replacing it.
        if (mAttributes.putIfAbsent(name, value) != null) {
            throw new InvalidStructureException("Attribute " + name + " already exists");
        }
    }

    /**
     * Resource references are resolved first. A missing attribute gives the default, and a present
     * value of another type throws rather than falling back.
     */
    public boolean getBooleanAttribute(@Nonnull String name, boolean defaultValue)
            throws InvalidStructureException {

        Object value = getAttribute(name);
        if (value == null) {
            return defaultValue;
        }

        if (!(value instanceof Boolean)) {
            throw new InvalidStructureException("Requested attribute " + name + " is not boolean (" + value + ")");
        }

        return (Boolean) value;
    }

    public int getIntAttribute(@Nonnull String name, int defaultValue)
            throws InvalidStructureException {

        Object value = getAttribute(name);
        if (value == null) {
            return defaultValue;
        }

        if (!(value instanceof Integer)) {
            throw new InvalidStructureException("Requested attribute " + name + " is not int");
        }

        return (Integer) value;
    }

    public float getFloatAttribute(@Nonnull String name, float defaultValue)
            throws InvalidStructureException {

        Object value = getAttribute(name);
        if (value == null) {
            return defaultValue;
        }

        if (!(value instanceof Float)) {
            throw new InvalidStructureException("Requested attribute " + name + " is not float");
        }

        return (Float) value;
    }

    /**
     * Returns the string attribute of this element, or the default value if it is not set.
     */
    @Nullable
    public String getStringAttribute(@Nonnull String name, @Nullable String defaultValue)
            throws InvalidStructureException {

        Object value = getAttribute(name);
        if (value == null) {
            return defaultValue;
        }

        if (!(value instanceof String)) {
            throw new InvalidStructureException("Requested attribute " + name + " is not string");
        }

        return (String) value;
    }

    public boolean getAndroidBooleanAttribute(@Nonnull String name, boolean defaultValue)
            throws InvalidStructureException {
        return getBooleanAttribute(ANDROID_NAMESPACE + ":" + name, defaultValue);
    }

    public int getAndroidIntAttribute(@Nonnull String name, int defaultValue)
            throws InvalidStructureException {
        return getIntAttribute(ANDROID_NAMESPACE + ":" + name, defaultValue);
    }

    public String getAndroidStringAttribute(@Nonnull String name, String defaultValue)
            throws InvalidStructureException {
        return getStringAttribute(ANDROID_NAMESPACE + ":" + name, defaultValue);
    }

    /**
     * True only when the attribute exists and, if it is a resource reference, resolves. A
     * reference that cannot be resolved counts as undefined rather than throwing.
     */
    public boolean isAndroidAttributeStrictlyDefined(@Nonnull String name)
            throws InvalidStructureException {
        try {
            return getAttribute(ANDROID_NAMESPACE + ":" + name) != null;
        } catch (InvalidStructureException e) {
            return false;
        }
    }

    /**
     * The nearest element with a table wins, even if an ancestor also has one.
     */
    @Nullable
    private Map<String, Object> getResources() {
        // Go up to the root and find resource table.
        ManifestElement currentElement = this;
        while (currentElement != null) {
            if (currentElement.mResources != null) {
                return currentElement.mResources;
            }
            currentElement = currentElement.getParent();
        }
        return null;
    }

    @Nullable
    public Object getAttribute(@Nonnull String name)
            throws InvalidStructureException {
        if (!mAttributes.containsKey(name)) {
            // It is allowed to not have an attribute by requested name.
            return null;
        }
        Object value = mAttributes.get(name);
        if (!(value instanceof String)) {
            return value;
        }
        String stringValue = (String) value;
        if (stringValue.startsWith("@0x")) {
            // This is a resource reference.
            // Search for attribute in resource table.
            Map<String, Object> resources = getResources();
            if (resources == null) {
                throw new InvalidStructureException("No resource table is set");
            }

            String resourceId = stringValue.substring(1);
            if (!resources.containsKey(resourceId)) {
                throw new InvalidStructureException("No resource found: " + resourceId);
            }
            value = resources.get(resourceId);
        }

        return value;
    }
}
