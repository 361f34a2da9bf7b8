
// Appended to cryptojs.js. Builds the ajax path for the video: its id encrypted with the page's
// key and iv (AES-CBC, UTF-8 text, Base64 out), then the rest of the decrypted parameters after
// the id, then the id itself as alias.
(function (id, key, iv, params) {
    var encrypted = CryptoJS.AES.encrypt(id, CryptoJS.enc.Utf8.parse(key), {
        iv: CryptoJS.enc.Utf8.parse(iv)
    }).toString();
    var amp = params.indexOf('&');
    var rest = amp >= 0 ? params.substring(amp) : '';
    return '/encrypt-ajax.php?id=' + encodeURIComponent(encrypted) + rest + '&alias=' + encodeURIComponent(id);
})('{id_video_embed}', '{body-container}', '{div-container}', '{params}');
