package com.adobe.dxml.flattening;

import java.util.Map;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Properties;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Service;
import org.apache.jackrabbit.oak.commons.PropertiesUtil;

/**
 * OSGi configuration of the flattening filter: whether flattening is on.
 */
@Component(name = FlattenConstants.DXML_CONFIGURATION_NAME, metatype = true, immediate = true,
        label = FlattenConstants.DXML_CONFIGURATION_NAME)
@Service(FlatteningConfiguration.class)
@Properties({
    @Property(name = FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME, boolValue = true, label = "Enable flattening")
})
public class FlatteningConfiguration {

    // Flattening is on until the configuration is first read.
    private boolean enabled = true;

    // Runs on activation and on every configuration change, so isEnabled follows the current value
    // without a restart.
    @Activate
    @Modified
    protected void activate(Map<String, Object> properties) {
        // A missing value keeps flattening on, like the property's default.
        enabled = PropertiesUtil.toBoolean(properties.get(FlattenConstants.FLATTENING_ENABLED_PROPERTY_NAME), true);
    }

    public boolean isEnabled() {
        return enabled;
    }
}
