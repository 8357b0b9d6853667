// Record steps both pages share: stored sessions, export (one session or a batch), archived
// originals and their cleanup, archive requests, and local record zips.
const $ = id => document.getElementById(id);
const PREFIX = 'a2-record:';
let exporting = null, batch = null, archived = null, upload = null, created = null, zipped = null;

export function log(...parts) {
  const line = parts.map(p => typeof p === 'string' ? p : JSON.stringify(p)).join(' ');
  $('log').textContent = line + '\n' + $('log').textContent;
}
export function has(name) { if (!window[name]) log(name + ' 不可用'); return !!window[name]; }
export function requestId(prefix) { return prefix + '-' + Date.now() + '-' + Math.floor(Math.random() * 1e6); }
export function uuid() { return crypto.randomUUID(); }
function utf8Length(text) { return new TextEncoder().encode(text).length; }
// Cuts every 30,000 UTF-16 units, one earlier where the cut would split a surrogate pair.
function chunks(text) {
  const out = [];
  for (let i = 0, end; i < text.length; i = end) {
    end = Math.min(i + 30000, text.length);
    if (end < text.length && /[\ud800-\udbff]/.test(text[end - 1])) end--;
    out.push(text.slice(i, end));
  }
  return out;
}

// Each session is kept under its own key; the latest one saved is named by a2-record-latest.
export function storeRecord(record) {
  localStorage.setItem(PREFIX + record.collection.sessionId, JSON.stringify(record));
  localStorage.setItem('a2-record-latest', record.collection.sessionId);
}
export function latestRecord() {
  const text = localStorage.getItem(PREFIX + localStorage.getItem('a2-record-latest'));
  return text ? JSON.parse(text) : null;
}
export function storedRecords() {
  const out = [];
  for (let i = 0; i < localStorage.length; i++)
    if (localStorage.key(i).startsWith(PREFIX)) out.push(JSON.parse(localStorage.getItem(localStorage.key(i))));
  return out;
}

// Binds the record buttons of a page: exporter names its export bridge, record() gives the
// session to act on and records() the stored sessions for a batch.
export function recordButtons(exporter, record, records) {
  const bridge = () => window[exporter];
  function send(id, value) {
    const text = JSON.stringify(value), parts = chunks(text);
    const envelope = { schema: value.schema, source: value.source, sessionId: value.collection.sessionId,
      sampleCount: value.samples.length, eventCount: value.events.length };
    if (!bridge().beginExport(id, JSON.stringify(envelope))) return false;
    for (let i = 0; i < parts.length; i++) if (!bridge().appendExport(id, i, parts[i])) return false;
    return bridge().finishExport(id, parts.length, utf8Length(text));
  }
  function failed(id) { log('导出未完成', id); bridge().cancelExport(id); if (id === exporting) exporting = batch = null; }
  function nextSession() { if (!send(exporting, batch.shift())) failed(exporting); }
  window.onWaterSortExport = (status, id) => {
    log('导出', status, id);
    if (id !== exporting) return;
    if (status === 'session_added') {
      if (batch.length) nextSession();
      else if (!bridge().finishTrainingExport(id)) failed(id);
    } else if (status !== 'ready') exporting = batch = null;
  };
  $('export').onclick = () => {
    const value = record();
    if (!value) return log('没有记录');
    if (!has(exporter)) return;
    const id = requestId('export');
    if (send(id, value)) exporting = id; else failed(id);
  };
  $('export-batch').onclick = () => {
    const values = records();
    if (!values.length) return log('没有记录');
    if (!has(exporter)) return;
    const id = requestId('training');
    if (!bridge().beginTrainingExport(id, new Date().toISOString().slice(0, 19), values.length)) return log('批量导出未开始');
    exporting = id; batch = values;
    nextSession();
  };
  $('export-cancel').onclick = () => exporting ? bridge().cancelExport(exporting) : log('没有进行中的导出');

  $('archive').onclick = () => {
    const value = record();
    if (!value) return log('没有记录');
    if (!has('WaterSortArchive')) return;
    const file = uuid(), text = JSON.stringify(value), parts = chunks(text);
    if (!WaterSortArchive.beginFile(file)) return log('存档未开始');
    for (let i = 0; i < parts.length; i++)
      if (!WaterSortArchive.appendFile(file, i, parts[i])) { WaterSortArchive.cancelFile(file); return log('存档失败', i); }
    const stored = JSON.parse(WaterSortArchive.finishFile(file, parts.length, utf8Length(text)));
    if (!stored.sha256) return log('存档失败');
    archived = { file, text, stored };
    upload = { id: requestId('archive'), request: uuid() };
    WaterSortArchive.request(upload.id, '/api/v1/records', JSON.stringify({ request_id: upload.request, session_id: value.collection.sessionId }), null, 0, null);
  };
  window.onSiyiArchive = (id, result) => {
    log('存档', result);
    if (upload && id === upload.id && result.ok) {
      created = { record: result.body.record_id, request: upload.request };
      WaterSortArchive.request(requestId('upload'), '/api/v1/records/' + created.record + '/file', '{}',
        archived.file, archived.stored.size_bytes, archived.stored.sha256);
      upload = null;
    }
  };
  function ask(path) { if (has('WaterSortArchive')) WaterSortArchive.request(requestId('archive'), path, '{}', null, 0, null); }
  $('capabilities').onclick = () => ask('/api/v1/capabilities');
  $('lookup-id').onclick = () => created ? ask('/api/v1/records/' + created.record) : log('尚未建立存档记录');
  $('lookup-request').onclick = () => created ? ask('/api/v1/records/by-request/' + created.request) : log('尚未建立存档记录');
  $('archive-config').onclick = () => has('WaterSortArchive') && log('存档配置', JSON.parse(WaterSortArchive.configuration()));
  $('compact').onclick = () => { if (has('WaterSortArchive')) { WaterSortArchive.compactFiles(); log('已请求压缩存档'); } };
  // Sends the cleartext this page archived, so only a matching original is removed.
  $('cleanup').onclick = () => {
    if (!archived) return log('没有存档原件');
    if (!has('WaterSortArchive')) return;
    const { file, text, stored } = archived, parts = chunks(text);
    let answer = JSON.parse(WaterSortArchive.beginCleanup(file));
    for (let i = 0; answer.ok && i < parts.length; i++) answer = JSON.parse(WaterSortArchive.appendCleanup(file, i, parts[i]));
    if (answer.ok) answer = JSON.parse(WaterSortArchive.finishCleanup(file, parts.length, stored.size_bytes, stored.sha256));
    log('清理', answer);
    WaterSortArchive.cancelCleanup(file);
    if (answer.ok) archived = null;
  };

  $('zip').onclick = () => {
    const value = record();
    if (!value) return log('没有记录');
    if (!has('SiyiLocalRecordZip')) return;
    const token = uuid(), file = uuid(), entries = [];
    let answer = JSON.parse(SiyiLocalRecordZip.begin(token, file));
    if (!answer.ok) return log('打包', answer);
    for (const kind of ['samples', 'events'])
      for (let i = 0; answer.ok && i < Math.max(1, value[kind].length); i += 128) {
        answer = JSON.parse(SiyiLocalRecordZip.append(token, kind, i, JSON.stringify(value[kind].slice(i, i + 128))));
        entries.push([kind, i]);
      }
    if (answer.ok) answer = JSON.parse(SiyiLocalRecordZip.finish(token));
    log('打包', answer);
    if (answer.ok) zipped = { file, entries };
    else log('丢弃', JSON.parse(SiyiLocalRecordZip.discard(token)));
  };
  $('zip-read').onclick = () => {
    if (!zipped) return log('没有打包记录');
    if (!has('SiyiLocalRecordZip')) return;
    let count = 0;
    for (const [kind, index] of zipped.entries) {
      const answer = JSON.parse(SiyiLocalRecordZip.read(zipped.file, kind, index));
      if (!answer.ok) return log('读取', kind, index, answer);
      count += JSON.parse(answer.value).length;
    }
    log('读取', zipped.file, count + ' 条');
  };
}
