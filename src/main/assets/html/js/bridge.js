/* Shared script of the pages in html/. Native runs jsbridge.callJs(name, data) (NativeWebView.callJs);
   a page calls android.<method>(J(obj)) on the object its screen exposes as "android". */
var jsbridge = {
	user: null,
	// data is JSON text or "": the page function gets the parsed value, else the text itself
	callJs: function (name, data) {
		var f = window[name], d = data;
		if (typeof f != 'function') return;
		if (data && data != 'null') { try { d = JSON.parse(data); } catch (e) {} }
		f(d);
	}
};
function J(o) { return JSON.stringify(o || {}); }
function $(id) { return document.getElementById(id); }
function val(id) { return $(id).value; }
function esc(s) { return s == null ? '' : String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/"/g, '&quot;'); }
// the payload of a server reply {result, data, errorReason}, or the object itself
function dataOf(d) { return d && d.data !== undefined ? d.data : d; }
// values of the given keys of o (a.b reads nested), blank ones left out
function txt(o, keys) {
	return keys.map(function (k) {
		var v = o; k.split('.').forEach(function (p) { v = v == null ? null : v[p]; });
		return v == null || v === '' ? '' : esc(v);
	}).filter(function (s) { return s; }).join(' · ');
}
function UserInfo(d) { jsbridge.user = d; }
// answered once per load: some screens (Person_ChangePwd) push UserInfo and fireWebViewReady again on onWebViewReady
var readySent = false;
function fireWebViewReady() {
	if (readySent) return;
	readySent = true;
	if (android.onWebViewReady) android.onWebViewReady("");
}
// fills list element id with one <li> per item: text(item) is its HTML, click(item) runs on a tap
function list(id, arr, text, click, append) {
	var ul = $(id);
	if (!append || ul.getAttribute('data-none')) ul.innerHTML = '';
	ul.removeAttribute('data-none');
	(arr || []).forEach(function (it) {
		var li = document.createElement('li');
		li.innerHTML = text(it);
		if (click) li.onclick = function () { click(it); };
		ul.appendChild(li);
	});
	if (!ul.children.length) { ul.innerHTML = '<li>（无）</li>'; ul.setAttribute('data-none', '1'); }
}
// an <img> of a remote url; takeImgs() gives {imagelist} for android.onLoadWebViewImages
var imgUrls = [];
function img(url, w) {
	if (!url) return '';
	imgUrls.push(url);
	return '<img src="' + esc(url) + '" data-u="' + esc(url) + '" width="' + (w || 48) + '">';
}
function takeImgs() { var l = imgUrls; imgUrls = []; return {imagelist: l}; }
// native cached an image: localUrl ends with the path of the url it was fetched from
function replaceWebViewImage(d) {
	var imgs = document.getElementsByTagName('img');
	for (var i = 0; i < imgs.length; i++) {
		var p = (imgs[i].getAttribute('data-u') || '').replace(/^\w+:\/\/[^\/]*/, '');
		if (p && d.localUrl.slice(-p.length) == p) imgs[i].src = d.localUrl;
	}
}
// keeps the last lastId cursor: the id of the last item of a list
function lastIdOf(arr) { return arr && arr.length ? arr[arr.length - 1].id : ''; }
// a button for HTML built as text: fn runs on a tap (not passed on to the row)
var taps = [];
function btn(label, fn) {
	taps.push(fn);
	return '<button onclick="event.stopPropagation(); taps[' + (taps.length - 1) + ']()">' + esc(label) + '</button>';
}
// comments (CommentBean) of the comment pages, in <ul id="comments">; a tap on one replies to its
// author (cm.to); home(c) (if any) and del(c) are the page's author and delete actions
var cm = {to: '0', rows: []};
function showComments(arr, append, home, del) {
	if (del) { cm.home = home; cm.del = del; }
	cm.rows = append ? cm.rows.concat(arr || []) : (arr || []);
	list('comments', cm.rows, function (c) {
		return img(c.autherPic, 32) + ' ' + esc(c.userName || (c.person ? c.person.nickName : '')) +
			(c.replyPersonName ? ' 回复 ' + esc(c.replyPersonName) : '') + '：' + esc(c.content) + ' ' + esc(c.crtTime) + ' ' +
			(cm.home ? btn('主页', function () { cm.home(c); }) + ' ' : '') + btn('删除', function () { cm.del(c); });
	}, function (c) { cm.to = String(c.author); $('to').textContent = '回复 ' + (c.userName || '') + '：'; });
}
// a comment just saved: it is the user's own
function addComment(c) {
	if (c.author == null && jsbridge.user) c.author = jsbridge.user.id;
	showComments([c], true);
}
function DeleteTxt() { if (!$('to')) return; cm.to = '0'; $('to').textContent = ''; $('text').value = ''; }
function deleteComment(d) {
	showComments(cm.rows.filter(function (c) { return String(c.id) != String(d.commentId); }));
}
// a position {gpsX, gpsY} as text, and the distance in metres between two of them
function pos(p) { return p && p.gpsX != null ? esc(p.gpsX) + ', ' + esc(p.gpsY) : '未知'; }
function dist(a, b) {
	if (!a || !b || a.gpsX == null || b.gpsX == null) return '';
	var r = Math.PI / 180, x = a.gpsX * r, y = b.gpsX * r;
	var h = Math.pow(Math.sin((y - x) / 2), 2) + Math.cos(x) * Math.cos(y) * Math.pow(Math.sin((b.gpsY - a.gpsY) * r / 2), 2);
	return Math.round(12742000 * Math.asin(Math.sqrt(h))) + ' 米';
}
// a person's shown name; the device time zone as "GMT+08"
function nameOf(p) { return p ? p.nickName || p.name || (p.personView ? p.personView.nickName : '') || '' : ''; }
function gmt() {
	var m = -new Date().getTimezoneOffset(), h = Math.floor(Math.abs(m) / 60);
	return 'GMT' + (m < 0 ? '-' : '+') + (h < 10 ? '0' : '') + h;
}
