/*
 * Writes the current document to pojo.writer through pojo.ddc, with references left unchanged,
 * then continues with the inherited execute.
 */
package com.adobe.fmdita.uuid.concrete;

import com.adobe.fmdita.uuid.CORPostProcessPOJO;

public class CORSerialization extends CORDefaultPostProcess {
    @Override
    public void execute(CORPostProcessPOJO pojo) throws Exception {
        pojo.session.getNode(pojo.path).refresh(true);
        pojo.ddc.setConverter(new DefaultConverter());
        pojo.writer.write(pojo.ddc.doc2stream(pojo.path, pojo.doc));
        super.execute(pojo);
    }
}
