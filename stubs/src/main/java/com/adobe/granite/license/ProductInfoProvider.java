// Stand-in for the host's API (no registry serves it): written from its callers in this project,
// with only the members they use.
package com.adobe.granite.license;

/** Gives the product information of the host. */
public interface ProductInfoProvider {

    ProductInfo getProductInfo();
}
