/*
 * Mutable holder for a list of DxmlApiError entries, so several errors can be returned together in
 * one response.
 */
package com.adobe.dxml.common.dto.error;

import java.util.List;

public class DxmlApiErrorsDto {
    private List<DxmlApiError> dxmlApiErrors;

    public DxmlApiErrorsDto(List<DxmlApiError> dxmlApiErrors){
        this.dxmlApiErrors = dxmlApiErrors;
    }

    public List<DxmlApiError> getDxmlApiErrors() {
        return dxmlApiErrors;
    }

    public void setDxmlApiErrors(List<DxmlApiError> dxmlApiErrors) {
        this.dxmlApiErrors = dxmlApiErrors;
    }
}
