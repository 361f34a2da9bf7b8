// The sources path of the player with the given id and hash; the caller appends it to the
// player's base URL and reads the JSON "sources" list from there.
(function (id, key) {
    return '/ajax/getSources?id=' + encodeURIComponent(id) + '&hash=' + encodeURIComponent(key);
})('{id}', '{key}');
