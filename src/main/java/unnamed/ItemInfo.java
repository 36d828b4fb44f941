/*
 * Immutable record of one disco item, holding its node, name and a type parsed from the mb:type
 * attribute.
 */
package unnamed;

/**
 * datatype for a disco item
 */
public final class ItemInfo {

    public final String node;
    public final String name;
    public final int type;

    public ItemInfo(AttributeSource source) {
        this.node = source.getAttribute("node");
        this.name = source.getAttribute("name");
        this.type = BitReader.parseNodeType(source.getAttribute("mb:type"));
    }
}
