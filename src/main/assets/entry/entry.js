'use strict';
// Entry page: profiles and entry, camera faces, identity, activation, update and stored records.
import { log, requestId, uuid, latestRecord, storedRecords, recordButtons } from '/game/water-sort/archive-record.mjs';
const $ = id => document.getElementById(id);
const frame = document.createElement('canvas');
frame.width = 160; frame.height = 120;
let recognised = null, timer = null, lastFace = '';

function bridge(name) { return window[name] || null; }
function call(name, method, ...args) {
  const target = bridge(name);
  if (!target) { log(name + ' 不可用'); return null; }
  const answer = target[method](...args);
  return typeof answer === 'string' && answer.startsWith('{') ? JSON.parse(answer) : answer;
}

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
  if (result.ok && result.value && result.value.local_profile_id) { recognised = result.value; listProfiles(); }
};
$('register').onclick = () => identify('registration');
$('recognise').onclick = () => identify('recognition');

// Stored records: export, archive, local zip
recordButtons('SiyiRecordExport', latestRecord, storedRecords);
$('update').onclick = () => call('SiyiAppUpdate', 'check');

if (bridge('SiyiIdentity')) listProfiles();
log('入口已就绪');
