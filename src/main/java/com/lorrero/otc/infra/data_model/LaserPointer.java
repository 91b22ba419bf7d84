/*
 * Holds the state of a shared laser pointer: the annotation that draws it, its owner contact, and
 * separate flags for taken, taken by the local user and shown.
 */
package com.lorrero.otc.infra.data_model;

public class LaserPointer {
    
private Contact owner = null;
// true if some person is holding laser pointer even if invisible
boolean taken = false;
// true if local user is owner of laser pointer
private boolean takenByMe = false;
/**
 * Kept apart from taken, and no setter here links the flags or the owner to each other, so callers
 * must keep them consistent.
 */
boolean shown = false;
private Annotation annotation;
    
    public LaserPointer() {
        // Without arguments the pointer gets a new circle annotation with id "-1" and no owner.
        annotation = new Annotation();
        annotation.setId("-1");
        annotation.setType("circle");
    }
    
    public LaserPointer(Annotation annotation, Contact contact) {
        // Uses the given annotation as is and sets the owner; all three flags stay false until
        // set.
        this.annotation = annotation;
        owner = contact;
    }
    
    public Annotation getAnnotation() {
        return annotation;
    }

    public void setAnnotation(Annotation annotation) {
        this.annotation = annotation;
    }

    public Contact getOwner() {
        return owner;
    }
    
    public void setOwner(Contact owner) {
        this.owner = owner;
    }

    public boolean isTaken() {
        return taken;
    }

    public void setTaken(boolean taken) {
        this.taken = taken;
    }

    public boolean isShown() {
        return shown;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
    
    
    public void setTakenByMe(boolean takenByMe) {
        this.takenByMe = takenByMe;
    }

    public boolean isTakenByMe() {
        return takenByMe;
    }
}
