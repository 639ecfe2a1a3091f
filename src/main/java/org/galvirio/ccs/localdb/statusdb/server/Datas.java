/*
 * Wraps an array of Data under the "datas" XML root, writing each entry as a "data" element
 * through the dataArray getter and setter pair that propOrder names.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "datas")
@XmlType(propOrder = {"dataArray"})
public class Datas implements Serializable {

    private static final long serialVersionUID = -9190104203327430671L;
    Data[] data;

    @XmlElement(name = "data")
    public Data[] getDataArray() {
        return data;
    }

    public void setDataArray(Data[] data) {
        this.data = data;
    }
}
