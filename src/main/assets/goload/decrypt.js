
// Appended to cryptojs.js. Decrypts the page's data (Base64, AES-CBC) with its key and iv, both
// taken as UTF-8 text; the value is the plain text.
(function (data, key, iv) {
    var decrypted = CryptoJS.AES.decrypt(data, CryptoJS.enc.Utf8.parse(key), {
        iv: CryptoJS.enc.Utf8.parse(iv)
    });
    return decrypted.toString(CryptoJS.enc.Utf8);
})('{data-value}', '{body-container}', '{div-container}');
