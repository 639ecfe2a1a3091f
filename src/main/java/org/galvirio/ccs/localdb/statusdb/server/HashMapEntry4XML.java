/*
 * Holds one name/value pair, with both written as XML attributes of an "entry" element.
 */
package org.galvirio.ccs.localdb.statusdb.server;

import java.util.ArrayList;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "entry")
public class HashMapEntry4XML {

    @XmlAttribute
    String name;
    @XmlAttribute
    String value;

    public HashMapEntry4XML(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public HashMapEntry4XML() {
    }

    /**
     * Copies each map entry into a new HashMapEntry4XML in the map's iteration order. An empty map
     * gives an empty list, and a null map throws NullPointerException.
     */
    public static ArrayList<HashMapEntry4XML> marshal(Map<String, String> v) {
        ArrayList<HashMapEntry4XML> res = new ArrayList<>();
        for (Map.Entry<String, String> i : v.entrySet()) {
            res.add(new HashMapEntry4XML(i.getKey(), i.getValue()));
        }
        return res;
    }
}
