'use strict';
// Entry page: profiles and entry, camera faces, identity, activation, update and stored records.
const $ = id => document.getElementById(id);
const frame = document.createElement('canvas');
frame.width = 160; frame.height = 120;
let recognised = null, timer = null, lastFace = '';

function log(...parts) {
  const line = parts.map(p => typeof p === 'string' ? p : JSON.stringify(p)).join(' ');
  $('log').textContent = line + '\n' + $('log').textContent;
}
function bridge(name) { return window[name] || null; }
function call(name, method, ...args) {
  const target = bridge(name);
  if (!target) { log(name + ' 不可用'); return null; }
  const answer = target[method](...args);
  return typeof answer === 'string' && answer.startsWith('{') ? JSON.parse(answer) : answer;
}
function requestId(prefix) { return prefix + '-' + Date.now() + '-' + Math.floor(Math.random() * 1e6); }
function uuid() { return crypto.randomUUID(); }
function utf8Length(text) { return new TextEncoder().encode(text).length; }
function chunks(text) { const out = []; for (let i = 0; i < text.length; i += 30000) out.push(text.slice(i, i + 30000)); return out; }
function storedRecord() { const text = localStorage.getItem('a2-record'); return text ? JSON.parse(text) : null; }

// Activation
if (bridge('SiyiActivation')) {
  $('activation').hidden = false;
  $('activation-mode').textContent = { code: '需要激活码', confirm: '等待确认激活', migrate: '需要切换到设备管理接入' }[SiyiActivation.mode()] || '';
  $('activate').onclick = () => SiyiActivation.open();
}

// Profiles and entry
function listProfiles() {
  const answer = call('SiyiIdentity', 'profiles');
  if (!answer) return;
  if (!answer.ok) return log('档案', answer.code);
  $('profiles').replaceChildren(...answer.value.profiles.map(p => new Option(p.display_name, p.local_profile_id)));
}
function enter(method, id) { log('进入', method, call('SiyiIdentity', 'enter', method, id)); }
$('refresh').onclick = listProfiles;
$('enter-anonymous').onclick = () => enter('anonymous', null);
$('enter-profile').onclick = () => enter('local_profile', $('profiles').value);
$('enter-face').onclick = () => recognised ? enter('face', recognised.local_profile_id) : log('尚未识别');

// Camera and faces
async function cameraOn() {
  call('SiyiIdentity', 'camera', true);
  try {
    $('video').srcObject = await navigator.mediaDevices.getUserMedia({ video: true });
    timer = setInterval(sendFrame, 500);
  } catch (e) { log('摄像头未开启', String(e)); }
}
function cameraOff() {
  clearInterval(timer); timer = null;
  const stream = $('video').srcObject;
  if (stream) stream.getTracks().forEach(t => t.stop());
  $('video').srcObject = null;
}
function sendFrame() {
  const context = frame.getContext('2d');
  context.drawImage($('video'), 0, 0, frame.width, frame.height);
  const rgba = context.getImageData(0, 0, frame.width, frame.height).data;
  const gray = new Uint8Array(frame.width * frame.height);
  for (let i = 0; i < gray.length; i++) gray[i] = (rgba[4 * i] * 299 + rgba[4 * i + 1] * 587 + rgba[4 * i + 2] * 114) / 1000;
  let binary = '';
  for (const value of gray) binary += String.fromCharCode(value);
  frame.gray = gray;
  call('SiyiIdentity', 'detectFaces', requestId('faces'), JSON.stringify({ width: frame.width, height: frame.height, pixels_base64: btoa(binary) }));
}
// A coarse signature of the face region (4 x 4 cells, dark or light) stands for the face.
function signature(box) {
  let bits = '';
  for (let cy = 0; cy < 4; cy++) for (let cx = 0; cx < 4; cx++) {
    const x = Math.min(frame.width - 1, Math.max(0, Math.round(box.x + (cx + 0.5) * box.width / 4)));
    const y = Math.min(frame.height - 1, Math.max(0, Math.round(box.y + (cy + 0.5) * box.height / 4)));
    bits += frame.gray[y * frame.width + x] < 128 ? '1' : '0';
  }
  return bits;
}
window.onSiyiFaces = (id, result) => {
  const context = $('boxes').getContext('2d');
  context.clearRect(0, 0, 160, 120);
  if (!result.ok) return log('人脸', result.code);
  context.strokeStyle = '#2ecc71';
  for (const face of result.value.faces) {
    const b = face.boundingBox;
    context.strokeRect(b.x, b.y, b.width, b.height);
    lastFace = signature(b);
  }
};
window.onSiyiCameraStop = () => { cameraOff(); log('摄像头已关闭'); };
$('camera-on').onclick = cameraOn;
$('camera-off').onclick = () => { cameraOff(); call('SiyiIdentity', 'camera', false); };

// Identity
function identify(kind) {
  if (!lastFace) return log('请先对准摄像头');
  call('SiyiIdentity', 'request', requestId('identity'), '/api/v1/identity/selections',
      JSON.stringify({ kind, request_key: uuid(), display_name: $('name').value.trim(), face: lastFace }));
}
window.onSiyiIdentity = (id, result) => {
  log('身份', result);
  if (result.ok && result.value.local_profile_id) { recognised = result.value; listProfiles(); }
};
$('register').onclick = () => identify('registration');
$('recognise').onclick = () => identify('recognition');

// Stored records: export, archive, local zip
function exportRecord() {
  const record = storedRecord();
  if (!record) return log('没有记录');
  const id = requestId('export'), text = JSON.stringify(record), parts = chunks(text);
  const envelope = { schema: record.schema, source: record.source, sessionId: record.collection.sessionId,
    sampleCount: record.samples.length, eventCount: record.events.length };
  if (!call('SiyiRecordExport', 'beginExport', id, JSON.stringify(envelope))) return log('导出未开始');
  parts.forEach((part, i) => SiyiRecordExport.appendExport(id, i, part));
  SiyiRecordExport.finishExport(id, parts.length, utf8Length(text));
}
window.onWaterSortExport = (status, id) => log('导出', status, id);
let upload = null;
function archiveRecord() {
  const record = storedRecord();
  if (!record) return log('没有记录');
  const file = uuid(), text = JSON.stringify(record), parts = chunks(text);
  if (!call('WaterSortArchive', 'beginFile', file)) return log('存档未开始');
  parts.forEach((part, i) => WaterSortArchive.appendFile(file, i, part));
  const stored = JSON.parse(WaterSortArchive.finishFile(file, parts.length, utf8Length(text)));
  if (!stored.sha256) return log('存档失败');
  upload = { file, stored, id: requestId('archive') };
  WaterSortArchive.request(upload.id, '/api/v1/records', JSON.stringify({ request_id: uuid(), session_id: record.collection.sessionId }), null, 0, null);
}
window.onSiyiArchive = (id, result) => {
  log('存档', result);
  if (upload && id === upload.id && result.ok) {
    const next = requestId('upload');
    WaterSortArchive.request(next, '/api/v1/records/' + result.body.record_id + '/file', '{}', upload.file, upload.stored.size_bytes, upload.stored.sha256);
    upload = null;
  }
};
function zipRecord() {
  const record = storedRecord();
  if (!record) return log('没有记录');
  const token = uuid(), file = uuid();
  let answer = call('SiyiLocalRecordZip', 'begin', token, file);
  if (!answer || !answer.ok) return log('打包', answer);
  for (const kind of ['samples', 'events'])
    for (let i = 0; i < Math.max(1, record[kind].length); i += 128)
      SiyiLocalRecordZip.append(token, kind, i, JSON.stringify(record[kind].slice(i, i + 128)));
  log('打包', JSON.parse(SiyiLocalRecordZip.finish(token)));
}
$('export').onclick = exportRecord;
$('archive').onclick = archiveRecord;
$('zip').onclick = zipRecord;
$('update').onclick = () => call('SiyiAppUpdate', 'check');

if (bridge('SiyiIdentity')) listProfiles();
log('入口已就绪');
