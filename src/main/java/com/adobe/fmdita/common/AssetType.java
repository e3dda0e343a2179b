/*
 * Two kinds of DITA asset: topics and maps.
 */
package com.adobe.fmdita.common;

public enum AssetType {
        TOPIC, MAP
}
