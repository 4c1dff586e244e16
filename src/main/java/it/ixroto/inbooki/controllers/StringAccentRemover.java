/*
 * Replaces each listed accented letter, the Polish letters and the Italian accented vowels, with
 * its plain base letter, leaving every other character and the string length unchanged.
 */
package it.ixroto.inbooki.controllers;

import java.util.HashMap;

public class StringAccentRemover {

    /**
     * Lookup keyed by accented character, with upper and lower case listed separately.
     */
    private static final HashMap<Character, Character> accents = new HashMap<Character, Character>(){{
        put('Ą', 'A');
        put('Ę', 'E');
        put('Ć', 'C');
        put('Ł', 'L');
        put('Ń', 'N');
        put('Ó', 'O');
        put('Ś', 'S');
        put('Ż', 'Z');
        put('Ź', 'Z');
        put('ą', 'a');
        put('ę', 'e');
        put('ć', 'c');
        put('ł', 'l');
        put('ń', 'n');
        put('ó', 'o');
        put('ś', 's');
        put('ż', 'z');
        put('ź', 'z');
        put('ì', 'i');
        put('è', 'e');
        put('é', 'e');
        put('ò', 'o');
        put('à', 'a');
        put('ù', 'u');        
    }};

    /**
     * Works on a char array copy and swaps in place each character found in the map.
     */
    public static String removeAccents(String s){
        char[] result = s.toCharArray();

        for(int i=0; i<result.length; i++){
            Character replacement = accents.get(result[i]);
            if(replacement != null){
                result[i] = replacement;
            }
        }

        return new String(result);
    }
}
