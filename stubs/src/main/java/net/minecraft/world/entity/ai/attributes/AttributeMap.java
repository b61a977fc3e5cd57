// Stand-in for the Minecraft host (not served here): only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

/** The attribute instances of one living entity. */
public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();

    void put(Holder<Attribute> attribute, double baseValue) {
        instances.put(attribute, new AttributeInstance(attribute, baseValue));
    }

    /** Stand-in plumbing: the base values by attribute id, as the host saves them with the entity. */
    public Map<String, Double> saveBaseValues() {
        Map<String, Double> saved = new LinkedHashMap<>();
        instances.forEach((attribute, instance) -> saved.put(attribute.getRegisteredName(), instance.getBaseValue()));
        return saved;
    }

    /** Stand-in plumbing: sets the saved base values back on the attributes this entity has. */
    public void loadBaseValues(Map<String, Double> saved) {
        instances.forEach((attribute, instance) -> {
            Double base = saved.get(attribute.getRegisteredName());
            if (base != null) instance.setBaseValue(base);
        });
    }

    public boolean hasAttribute(Holder<Attribute> attribute) {
        return instances.containsKey(attribute);
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) {
            throw new IllegalArgumentException("Can't find attribute " + attribute.getRegisteredName());
        }
        return instance.getValue();
    }
}
