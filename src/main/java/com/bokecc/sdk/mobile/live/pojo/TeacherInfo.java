/*
 * Plain mutable record of a teacher's id, name and role, filled only through setters; all three
 * stay null until set.
 */
package com.bokecc.sdk.mobile.live.pojo;

public class TeacherInfo {
    private String id;

    private String name;

    private String role;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRole(String role) {
        this.role = role;
    }

}
