/*
 * Holds one parameterizedString element of a step: @XmlValue binds the element's character content
 * to text, and field access means no getter is needed for binding.
 */
package io.qameta.to.tom.azure.dto;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
public class AzureStepParameterizedString implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlValue
    private String text;
}
