/*
 * JAXB-mapped step element: the id is read from an XML attribute, and each parameterizedString
 * child element becomes one list entry in document order.
 */
package io.qameta.to.tom.azure.dto;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "step", propOrder = {})
public class AzureStep implements Serializable {
    private static final long serialVersionUID = 1L;

    @XmlAttribute
    private int id;
    @XmlElement(name = "parameterizedString")
    private List<AzureStepParameterizedString> parameterizedString;
}
