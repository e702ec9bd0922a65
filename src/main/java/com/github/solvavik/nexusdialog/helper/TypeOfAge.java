/*
 * Lists kinds of age precision, each returning through getValue() a string equal to its constant
 * name.
 */
package com.github.solvavik.nexusdialog.helper;

public enum TypeOfAge {
    YEAR_MONTH_DAY("YEAR_MONTH_DAY"),
    YEAR_MONTH("YEAR_MONTH"),
    UNDEFINED("UNDEFINED"),
    YEAR("YEAR");

    private String name;

    TypeOfAge(String name){
        this.name = name;
    }

    public String getValue(){
        return name;
    }
}
