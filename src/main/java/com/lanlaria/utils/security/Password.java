/*
 * Holds a password as a char array taken from a string.
 */
package com.lanlaria.utils.security;

public class Password {
            
    char [] pwd;
    
    public Password(String pwd) {
        this.pwd = pwd.toCharArray();
    }
    
    public char [] getPWD() {
        return this.pwd;
    }
    
}
