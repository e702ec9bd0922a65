/*
 * Holds the four lists that make up one full initialization payload: forms, field groups, fields
 * and predefined values. It can be filled in one step through the four-argument constructor, or
 * bit by bit through the setters. The getters and setters pass the same list objects in and out,
 * so a change made through one holder shows up for whoever else holds the list.
 */
package cd.eteyeloapp.vbgcollect.entities.mock;

import cd.eteyeloapp.vbgcollect.entities.Form;
import cd.eteyeloapp.vbgcollect.entities.FormField;
import cd.eteyeloapp.vbgcollect.entities.GroupField;
import cd.eteyeloapp.vbgcollect.entities.ValeurPredefinie;

import java.util.List;

/**
 * Contient toutes les données pour l'initialisation totale de l'application
 */
public class InitializationData {


    List<Form> forms;

    List<GroupField> groups;

    List<FormField> fields;

    List<ValeurPredefinie> valeursPredefinies;

    /**
     * Leaves all four lists null until a setter or the other constructor supplies them, so callers
     * must check for null before iterating.
     */
    public InitializationData() {
    }

    public InitializationData(List<Form> forms, List<GroupField> groups, List<FormField> fields, List<ValeurPredefinie> valeursPredefinies) {
        this.forms = forms;
        this.groups = groups;
        this.fields = fields;
        this.valeursPredefinies = valeursPredefinies;
    }

    public List<Form> getForms() {
        return forms;
    }

    public void setForms(List<Form> forms) {
        this.forms = forms;
    }

    public List<GroupField> getGroups() {
        return groups;
    }

    public void setGroups(List<GroupField> groups) {
        this.groups = groups;
    }

    public List<FormField> getFields() {
        return fields;
    }

    public void setFields(List<FormField> fields) {
        this.fields = fields;
    }

    public List<ValeurPredefinie> getValeursPredefinies() {
        return valeursPredefinies;
    }

    public void setValeursPredefinies(List<ValeurPredefinie> valeursPredefinies) {
        this.valeursPredefinies = valeursPredefinies;
    }
}
