/* QR code of a text (byte mode, error correction level L, versions 1-5, mask 0) drawn into a canvas. */
function qrMatrix(text) {
	var bytes = unescape(encodeURIComponent(text)).split('').map(function (c) { return c.charCodeAt(0); });
	var DATA = [19, 34, 55, 80, 108], EC = [7, 10, 15, 20, 26], v = 0, i, j;
	while (v < 5 && bytes.length + 2 > DATA[v]) v++;
	if (v == 5) return null;
	var nd = DATA[v], ne = EC[v], size = 21 + 4 * v, bits = [], data = [];
	function put(val, len) { for (var k = len - 1; k >= 0; k--) bits.push(val >> k & 1); }
	put(4, 4); put(bytes.length, 8);
	bytes.forEach(function (b) { put(b, 8); });
	put(0, Math.min(4, nd * 8 - bits.length));
	while (bits.length % 8) bits.push(0);
	for (i = 0; i < bits.length; i += 8) data.push(parseInt(bits.slice(i, i + 8).join(''), 2));
	for (i = 0; data.length < nd; i++) data.push(i % 2 ? 0x11 : 0xEC);
	// Reed-Solomon error correction over GF(256)
	var exp = [], log = [], x = 1, gen = [1];
	for (i = 0; i < 255; i++) { exp[i] = x; log[x] = i; x = x << 1 ^ (x & 128 ? 0x11d : 0); }
	function mul(a, b) { return a && b ? exp[(log[a] + log[b]) % 255] : 0; }
	for (i = 0; i < ne; i++) {
		var g = gen.concat(0);
		for (j = 1; j < g.length; j++) g[j] ^= mul(gen[j - 1], exp[i]);
		gen = g;
	}
	var rem = data.concat(new Array(ne).fill(0));
	for (i = 0; i < nd; i++) for (j = 0, x = rem[i]; x && j < gen.length; j++) rem[i + j] ^= mul(gen[j], x);
	var words = data.concat(rem.slice(nd)), m = [], fn = [];
	for (i = 0; i < size; i++) { m.push(new Array(size).fill(0)); fn.push(new Array(size).fill(false)); }
	function set(x, y, d) { m[y][x] = d ? 1 : 0; fn[y][x] = true; }
	function finder(x0, y0) {
		for (var dy = -1; dy <= 7; dy++) for (var dx = -1; dx <= 7; dx++) {
			var r = Math.max(Math.abs(dx - 3), Math.abs(dy - 3));
			if (x0 + dx >= 0 && y0 + dy >= 0 && x0 + dx < size && y0 + dy < size) set(x0 + dx, y0 + dy, r != 2 && r != 4);
		}
	}
	finder(0, 0); finder(size - 7, 0); finder(0, size - 7);
	for (i = 8; i < size - 8; i++) { set(6, i, i % 2 == 0); set(i, 6, i % 2 == 0); }
	if (v > 0) for (i = -2; i <= 2; i++) for (j = -2; j <= 2; j++) set(size - 7 + i, size - 7 + j, Math.max(Math.abs(i), Math.abs(j)) != 1);
	var f = 8;
	for (i = 0; i < 10; i++) f = f << 1 ^ (f >> 9) * 0x537;
	f = (8 << 10 | f) ^ 0x5412;
	for (i = 0; i < 15; i++) {
		var b = f >> i & 1;
		if (i < 6) set(8, i, b); else if (i < 8) set(8, i + 1, b); else if (i == 8) set(7, 8, b); else set(14 - i, 8, b);
		if (i < 8) set(size - 1 - i, 8, b); else set(8, size - 15 + i, b);
	}
	set(8, size - 8, 1);
	for (var n = 0, right = size - 1; right >= 1; right -= 2) {
		if (right == 6) right = 5;
		for (var vert = 0; vert < size; vert++) for (j = 0; j < 2; j++) {
			var cx = right - j, cy = (right + 1 & 2) == 0 ? size - 1 - vert : vert;
			if (fn[cy][cx]) continue;
			if (n < words.length * 8) m[cy][cx] = words[n >> 3] >> 7 - (n & 7) & 1;
			n++;
			if ((cx + cy) % 2 == 0) m[cy][cx] ^= 1;
		}
	}
	return m;
}
function drawQR(canvas, text, scale) {
	var m = qrMatrix(text), s = scale || 6, q = 4;
	if (!m) return;
	canvas.width = canvas.height = (m.length + 2 * q) * s;
	var c = canvas.getContext('2d');
	c.fillStyle = '#fff'; c.fillRect(0, 0, canvas.width, canvas.height); c.fillStyle = '#000';
	m.forEach(function (row, y) { row.forEach(function (d, x) { if (d) c.fillRect((x + q) * s, (y + q) * s, s, s); }); });
}
