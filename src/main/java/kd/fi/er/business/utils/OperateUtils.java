/*
 * Fills an operation's field key list with every property of a bill entity. It walks down into
 * entry types recursively, so entry fields are loaded too.
 */
package kd.fi.er.business.utils;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class OperateUtils {

    /**
     * Adds every field of the entity, and of its entries, to the operation's field keys.
     */
    public static void addAllFields(PreparePropertysEventArgs e, MainEntityType billEntityType, Map<String, Object> operateMeta) {
        addFields(e.getFieldKeys(), billEntityType);
    }

    private static void addFields(List<String> fieldKeys, DynamicObjectType type) {
        for (DynamicProperty property : type.getProperties()) {
            // The contains check keeps each name listed once, even when an entry has a field with
            // the same name as a header field.
            if (!fieldKeys.contains(property.getName())) {
                fieldKeys.add(property.getName());
            }
            if ("entry".equals(property.getType())) {
                addFields(fieldKeys, property.getItemType());
            }
        }
    }
}
