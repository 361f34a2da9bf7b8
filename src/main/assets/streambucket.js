/*
 * Streambucket hides its player setup in a packed script of the form
 *   eval(function(h,u,n,t,e,r){...}("payload",u,"alphabet",t,e,r))
 * Streambucket.kt puts the call's arguments in place of {params}; the script's value is the
 * unpacked player setup as text, from which the app reads the {file:"..."} object.
 *
 * The payload is a run of numbers, each ended by the alphabet's character at index e. Inside a
 * number, the alphabet's character at index j stands for the digit j in base e. Each number minus
 * the offset t is a character code; the codes spell the setup as UTF-8 bytes.
 */
var DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/";

// Reads the digits of text as a number in the given base.
function fromBase(text, base) {
    var value = 0;
    for (var i = 0; i < text.length; i++) {
        var digit = DIGITS.indexOf(text.charAt(i));
        if (digit < 0 || digit >= base) {
            continue;
        }
        value = value * base + digit;
    }
    return value;
}

function unpack(payload, unused, alphabet, offset, base) {
    var separator = alphabet.charAt(base);
    var bytes = "";
    var i = 0;
    while (i < payload.length) {
        var number = "";
        while (i < payload.length && payload.charAt(i) !== separator) {
            var index = alphabet.indexOf(payload.charAt(i));
            number += index < 0 ? payload.charAt(i) : String(index);
            i++;
        }
        i++;
        bytes += String.fromCharCode(fromBase(number, base) - offset);
    }
    // the codes are UTF-8 bytes: escape then decodeURIComponent turns them into text
    return decodeURIComponent(escape(bytes));
}

unpack({params});
