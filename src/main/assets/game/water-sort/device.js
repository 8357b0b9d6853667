'use strict';
// Game page: drives the A2 device through WaterSortDevice and keeps this session's record.
import { log, has, requestId, uuid, storeRecord, storedRecords, recordButtons } from './archive-record.mjs';
const $ = id => document.getElementById(id);
const training = crypto.randomUUID();
const record = { schema: 'a2-water-sort/2', source: 'human_a2_device_input',
  collection: { sessionId: training, format: 'single-file', complete: true, sampleCount: 0, eventCount: 0 },
  parameters: {}, samples: [], events: [] };
let session = '', address = '', seq = 0, epoch = 0, driver = null, keepalive = null, fullscreen = false;
let revision = 0, releaseId = null, selfSeen = false;

function now() { return window.WaterSortLan ? WaterSortLan.monotonicNow() : performance.now(); }
function command(action, fields) {
  if (has('WaterSortDevice')) WaterSortDevice.command(JSON.stringify(Object.assign({ action, session }, fields || {})));
}
function save() {
  record.collection.sampleCount = record.samples.length;
  record.collection.eventCount = record.events.length;
  storeRecord(record);
}

// Device events: status summary, found devices, and the record of this session.
window.onWaterSortDevice = event => {
  if (event.session) session = event.session;
  if (event.type === 'status') {
    address = event.address || address;
    $('status').textContent = `阶段 ${event.phase}  错误 ${event.error || '无'}  就绪 ${event.ready ? '是' : '否'}  ` +
      `位置 ${Number(event.x).toFixed(1)}, ${Number(event.y).toFixed(1)}  力 ${event.rawX - event.zeroX}, ${event.rawY - event.zeroY}`;
    if (event.selfCheckActive) selfSeen = true;
    else if (selfSeen) { selfSeen = false; stopKeepalive(); }
    record.samples.push({ seq: record.samples.length, sessionId: training, atMs: event.atMs, phase: event.phase,
      x: event.x, y: event.y, rawX: event.rawX, rawY: event.rawY });
  } else if (event.type === 'device') {
    if (![...$('devices').options].some(o => o.value === event.address))
      $('devices').add(new Option(event.name + ' ' + event.address, event.address));
  } else if (event.type !== 'telemetry') {
    log('设备', event);
    if (event.code && event.code !== 'TX' && event.code !== 'GATT_WRITE_RETURNED')
      record.events.push({ seq: record.events.length, sessionId: training, atMs: event.atMs, code: event.code });
  }
};
function stopKeepalive() { clearInterval(keepalive); keepalive = null; }
$('start').onclick = () => command('start');
$('connect').onclick = () => command('connect', { address: $('devices').value });
$('disconnect').onclick = () => { stopDriver(); command('disconnect'); };
$('reconnect').onclick = () => command('reconnect');
$('calibrate').onclick = () => command('calibrate');
$('self-check').onclick = () => {
  command('self-check');
  stopKeepalive();
  keepalive = setInterval(() => command('self-keepalive'), 500);
};
$('self-stop').onclick = () => { stopKeepalive(); command('self-stop'); };
$('faults').onclick = () => command('input-fault-history');
$('profile').onclick = () => {
  const profile = { sensorConfirmed: true, geometryConfirmed: true, responseConfirmed: true, calibrationReference: training,
    operatingBasis: 'bench', deviceAddress: address, assist: +$('assist').value, friction: +$('friction').value,
    passiveSpeed: +$('passive').value };
  record.parameters = profile;
  command('profile', { profile });
};
$('resume').onclick = () => command('resume', { requestId: requestId('start') });

// Control driver: a lease every ~33 ms toward the chosen target.
function stopDriver() { clearInterval(driver); driver = null; }
$('drive').onclick = () => {
  stopDriver();
  epoch++;
  driver = setInterval(() => {
    const x = +$('target-x').value, y = +$('target-y').value;
    seq++;
    command('lease', { seq, tick: seq, active: true, control: { epoch, mode: +$('mode').value, level: +$('level').value,
      x, y, arrivalX: x, arrivalY: y, sourceAt: Math.floor(now()) } });
  }, 33);
};
$('pause').onclick = () => { stopDriver(); command('pause'); };

// LAN, player data and game context
$('lan').onclick = () => {
  if (!has('WaterSortLan')) return;
  const configuration = JSON.parse(WaterSortLan.configuration());
  if (!configuration.url) return log('局域网', configuration);
  WaterSortLan.request(requestId('lan'), configuration.url, $('path').value, $('body').value);
};
window.onWaterSortLan = (id, result) => log('局域网', id, result);
$('read').onclick = () => has('WaterSortSession') && WaterSortSession.playerData(requestId('player'), 'read', '{}');
$('sync').onclick = () => has('WaterSortSession') && WaterSortSession.playerData(requestId('player'), 'sync',
  JSON.stringify({ request_key: uuid(), base_revision: revision, schema_version: 1, data: { sessions: record.samples.length } }));
window.onSiyiPlayerData = (id, result) => {
  log('玩家数据', result);
  if (result.ok) revision = result.body.revision;
  else if (result.body && result.body.current) revision = result.body.current.revision;
};
$('context').onclick = () => has('WaterSortSession') && log('游戏信息', JSON.parse(WaterSortSession.context()),
  '释放超时', WaterSortSession.releaseTimeoutMs(), JSON.parse(WaterSortSession.playerDataConfiguration()));

// This session's record: export, archive, local zip
recordButtons('WaterSortAndroid', () => (save(), record), () => (save(), storedRecords()));

// Fullscreen, pause, exit and return home
$('fullscreen').onclick = () => has('WaterSortAndroid') && WaterSortAndroid.setFullscreen(!fullscreen);
window.onWaterSortFullscreen = value => { fullscreen = value; $('fullscreen').textContent = value ? '退出全屏' : '全屏'; };
window.onWaterSortPause = () => { stopDriver(); stopKeepalive(); save(); };
window.onSiyiExitRequested = () => log('按返回键可释放设备并返回首页');
$('home').onclick = () => {
  stopDriver(); save();
  releaseId = requestId('home');
  if (has('WaterSortSession')) WaterSortSession.releaseControl(releaseId);
};
window.onSiyiControlReleased = (id, result) => {
  log('释放', result);
  if (result.ok && id === releaseId) WaterSortSession.returnHome(id);
};
window.onSiyiReturnHome = (id, result) => log('返回', result);

log('训练页已就绪');
