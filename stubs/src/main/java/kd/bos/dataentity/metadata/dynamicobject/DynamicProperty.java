// Stand-in for the host platform's entity property: a field read from the entity metadata.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicProperty {
    private final String name;
    private final String type;
    private final String refEntity;
    private final DynamicObjectType itemType;

    /** type: text, boolean, integer, long, decimal, date, ref, mulref or entry. */
    public DynamicProperty(String name, String type, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /** The referenced entity of a ref field. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or mulref field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isRef() {
        return "ref".equals(type);
    }

    public boolean isCollection() {
        return "entry".equals(type) || "mulref".equals(type);
    }
}
