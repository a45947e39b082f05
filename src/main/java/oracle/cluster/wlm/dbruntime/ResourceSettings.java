/*
 * Stores a mapping from performance class name to consumer group name as string properties, with a
 * copy constructor and helpers that list either the keys or the values.
 */
package oracle.cluster.wlm.dbruntime;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class ResourceSettings extends Properties {

    public ResourceSettings() {
        ;
    }

    public ResourceSettings(ResourceSettings rs) {
        // Copies each mapping by key, so the new object has the same classes and groups in a
        // separate table.
        for (String pc : rs.getPerformanceClasses()) {
            this.setProperty(pc, rs.getMappingConsumerGroup(pc));
        }
    }

    public Vector<String> getPerformanceClasses(){
        Vector<String> perfClasses = new Vector<String>();
        Enumeration<?> perfClassList = this.propertyNames();
        while(perfClassList.hasMoreElements()){
            perfClasses.add((String) perfClassList.nextElement());
        }
        return perfClasses;
    }

    /**
     * Returns one entry per performance class, so a group mapped by several classes appears
     * several times.
     */
    public Vector<String> getConsumerGroups(){
        Vector<String> cGroups = new Vector<String>();
        Enumeration<?> perfClassList = this.propertyNames();
        while(perfClassList.hasMoreElements()){
            cGroups.add(this.getProperty((String) perfClassList.nextElement()));
        }
        return cGroups;
    }

    public String getMappingConsumerGroup(String performanceClass){
        return super.getProperty(performanceClass);
    }

    public void addMapping(String performanceClass, String consumerGroup){
        super.setProperty(performanceClass, consumerGroup);
    }	
}
