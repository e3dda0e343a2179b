// Part of the stand-in for the host's APIs (not the project's code).
package dxml.host.api;

import org.osgi.framework.Version;

import com.adobe.granite.license.ProductInfo;
import com.adobe.granite.license.ProductInfoProvider;

/** Product information from the system property host.product.version (default 6.5.0). */
public class SettingProductInfoProvider implements ProductInfoProvider {

    @Override
    public ProductInfo getProductInfo() {
        return new ProductInfo(Version.parseVersion(System.getProperty("host.product.version", "6.5.0")));
    }
}
