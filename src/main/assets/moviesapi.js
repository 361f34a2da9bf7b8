// Decodes the player page's packed script. The parameters are the arguments the page passes to its
// decoder, (payload, unused, charset, offset, base, unused): the payload is a run of numbers in
// the given base written with the charset's letters (letter n is digit n), each followed by the
// charset letter at index base as separator; every number less the offset is one character
// code. The value is the decoded script, which holds the AES pass phrase as decrypt(..., '...').
(function (h, u, n, t, e, r) {
    var digits = '0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ+/';

    function toNumber(word, base) {
        var value = 0;
        for (var k = 0; k < word.length; k++) {
            var d = digits.indexOf(word.charAt(k));
            value = value * base + (d >= 0 && d < base ? d : 0);
        }
        return value;
    }

    r = '';
    for (var i = 0, len = h.length; i < len; i++) {
        var s = '';
        while (i < len && h.charAt(i) !== n.charAt(e)) {
            s += h.charAt(i);
            i++;
        }
        for (var j = 0; j < n.length; j++) {
            s = s.split(n.charAt(j)).join(String(j));
        }
        r += String.fromCharCode(toNumber(s, e) - t);
    }
    return decodeURIComponent(escape(r));
})({params});
