package com.adobe.fmdita.output;

/**
 * Cross-map reference settings of an AEM site preset, kept on the preset; built by
 * PublishReferenceMapperImpl from the settings path the preset stores.
 */
public interface PublishReferenceMapper {
}
