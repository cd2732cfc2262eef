/*
 * Holds one CameraToGLMapping, set at construction and exposed both as a public field and through
 * a getter.
 */
package com.quamelor;

import com.belnenex.face.swap.CameraToGLMapping;

public class Face {
    public CameraToGLMapping mapping;
    public Face(CameraToGLMapping mappingClass){
        this.mapping = mappingClass;
    }

    public CameraToGLMapping getMapping() {
        return mapping;
    }
}
