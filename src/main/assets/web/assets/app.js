// The local page: live state from /api/state, session logs from /api/history.
function el(tag, text, cls) {
  var e = document.createElement(tag);
  if (text !== undefined) e.textContent = text;
  if (cls) e.className = cls;
  return e;
}
function pos(p) { return p ? p.lat.toFixed(6) + ', ' + p.lon.toFixed(6) + (p.alt != null ? ' (' + p.alt + ' m)' : '') : '-'; }
function fill(id, items) { var list = document.getElementById(id); list.replaceChildren.apply(list, items); }

function refreshState() {
  fetch('/api/state').then(function (r) { return r.json(); }).then(function (s) {
    document.getElementById('meta').textContent = 'log: ' + s.log_file.split('/').pop() +
      ' | sygnatury: ' + (s.signature_db_loaded ? 'wifi ' + s.signature_db_rules.wifi_ssid + ', ble ' +
      s.signature_db_rules.ble_name + ', oui ' + s.signature_db_rules.oui : 'brak');
    fill('targets', s.active_targets.map(function (t) {
      var tr = el('tr');
      [t.mac, t.basic_id || '-', t.operator_id || '-', pos(t.drone), pos(t.pilot),
        t.unknown_presence ? 'tak (' + t.unknown_source + ', ' + t.unknown_score + ')' : '-', t.age_s]
        .forEach(function (v) { tr.appendChild(el('td', String(v))); });
      return tr;
    }));
    fill('receivers', s.receivers.map(function (r) {
      return el('li', r.port + ': ' + r.status + (r.last_error ? ' (' + r.last_error + ')' : ''), r.status);
    }));
    fill('nodes', s.nodes.map(function (n) { return el('li', n.node_id + ' ' + n.role + ' ' + n.status, n.status); }));
    fill('events', s.events.slice().reverse().map(function (e) {
      return el('li', new Date(e.ts * 1000).toLocaleTimeString() + ' ' + e.kind + ' ' + JSON.stringify(e.payload));
    }));
  });
}

function refreshHistory() {
  fetch('/api/history').then(function (r) { return r.json(); }).then(function (h) {
    fill('history', h.files.map(function (f) {
      var li = el('li', f.name + ' (' + f.size + ' B) ');
      var show = el('button', 'Szczegóły');
      show.onclick = function () {
        fetch('/api/history/' + encodeURIComponent(f.name)).then(function (r) { return r.json(); }).then(function (d) {
          document.getElementById('details').textContent = JSON.stringify({
            file: d.file, record_count: d.record_count, bounds: d.bounds,
            targets: (d.targets || []).map(function (t) {
              return { mac: t.mac, basic_id: t.basic_id, drone_points: t.drone_point_count, pilot_points: t.pilot_point_count };
            })
          }, null, 2);
        });
      };
      var link = el('a', 'Pobierz');
      link.href = '/history/' + encodeURIComponent(f.name);
      link.download = f.name;
      var del = el('button', 'Usuń');
      del.onclick = function () {
        fetch('/api/history/' + encodeURIComponent(f.name), { method: 'DELETE' }).then(refreshHistory);
      };
      li.append(show, ' ', link, del);
      return li;
    }));
  });
}

refreshState();
refreshHistory();
setInterval(refreshState, 2000);
setInterval(refreshHistory, 10000);
