// Part of the host stand-in (not the project's code): the ServiceComponentRuntime over the host's component list.
package dxml.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.runtime.dto.ComponentDescriptionDTO;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The members of ServiceComponentRuntime that the bundle calls, over the components of the bundle's
 * descriptors: getComponentDescriptionDTO(s), isComponentEnabled, enableComponent / disableComponent (these
 * record the component's enabled state; the host does not start or stop it for that). The stubs build has no
 * dependency on org.osgi.util.promise (the return type of enable/disable), so the service is a proxy; the
 * DTOs are made when asked for (they need org.osgi.dto on the class path).
 */
final class HostComponentRuntime implements InvocationHandler {

    static final String TYPE = "org.osgi.service.component.runtime.ServiceComponentRuntime";

    private static final Logger LOG = LoggerFactory.getLogger(HostComponentRuntime.class);

    /** A component as its descriptor describes it. */
    static final class Description {
        String name;
        String implementationClass;
        boolean defaultEnabled;
        boolean immediate;
        String configurationPolicy;
        String configurationPid;

        Object dto() {
            ComponentDescriptionDTO dto = new ComponentDescriptionDTO();
            dto.name = name;
            dto.implementationClass = implementationClass;
            dto.defaultEnabled = defaultEnabled;
            dto.immediate = immediate;
            dto.configurationPolicy = configurationPolicy;
            dto.configurationPid = new String[] {configurationPid};
            return dto;
        }
    }

    private final Map<String, Description> components;
    private final Set<String> enabled = ConcurrentHashMap.newKeySet();

    private HostComponentRuntime(Map<String, Description> components) {
        this.components = components;
        components.values().stream().filter(c -> c.defaultEnabled).forEach(c -> enabled.add(c.name));
    }

    /** The service over the components (by name), each enabled as its descriptor says. */
    static Object create(Map<String, Description> components) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Proxy.newProxyInstance(loader, new Class<?>[] {loader.loadClass(TYPE)},
                new HostComponentRuntime(components));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getComponentDescriptionDTO": {
                // Only the name in args[1] is looked up and the bundle in args[0] is ignored,
                // whereas the Service Component Runtime looks the name up within that bundle.
                Description d = components.get((String) args[1]);
                return d == null ? null : d.dto();
            }
            case "getComponentDescriptionDTOs": {
                List<Object> dtos = new ArrayList<>();
                components.values().forEach(d -> dtos.add(d.dto()));
                return dtos;
            }
            case "getComponentConfigurationDTOs":
                // This is always empty here, while the Service Component Runtime returns the
                // configurations of each described component.
                return Collections.emptyList();
            case "isComponentEnabled":
                return enabled.contains(((ComponentDescriptionDTO) args[0]).name);
            case "enableComponent":
            case "disableComponent": {
                String name = ((ComponentDescriptionDTO) args[0]).name;
                if ("enableComponent".equals(method.getName())) {
                    enabled.add(name);
                } else {
                    enabled.remove(name);
                }
                LOG.info("Component {} {}", name, enabled.contains(name) ? "enabled" : "disabled");
                return method.getReturnType().getClassLoader().loadClass("org.osgi.util.promise.Promises")
                        .getMethod("resolved", Object.class).invoke(null, (Object) null);
            }
            case "toString":
                return "HostComponentRuntime";
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            default:
                throw new UnsupportedOperationException("ServiceComponentRuntime." + method.getName());
        }
    }
}
